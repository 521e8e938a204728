// Stand-in for the Paper API: org.bukkit.plugin.PluginManager, written from Sentinel's calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

/** Known plug-ins, their enable/disable, and event registration and dispatch. */
public class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Host side: adds a loaded (not yet enabled) plug-in. */
    public void addPlugin(Plugin plugin) {
        if (getPlugin(plugin.getName()) != null) {
            throw new IllegalArgumentException("Ambiguous plugin name '" + plugin.getName() + "'");
        }
        plugins.add(plugin);
    }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    public void enablePlugin(Plugin plugin) {
        JavaPluginLoader.enablePlugin(server, plugin);
    }

    public void disablePlugin(Plugin plugin) {
        JavaPluginLoader.disablePlugin(server, plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Public methods (inherited ones too) plus every method the class itself declares.
        Set<Method> methods = new LinkedHashSet<>();
        List<Method> all = new ArrayList<>(List.of(listener.getClass().getMethods()));
        all.addAll(List.of(listener.getClass().getDeclaredMethods()));
        // Sorting by signature text gives handlers of one listener a fixed registration order
        // here; Bukkit gathers them in a HashSet, whose order is unspecified.
        all.sort(Comparator.comparing(Method::toGenericString));
        methods.addAll(all);
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlerListOf(eventClass).register(
                    new RegisteredListener(listener, method, eventClass, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    /** The HandlerList of the nearest class (the event's own or a superclass) declaring static getHandlerList(). */
    private static HandlerList handlerListOf(Class<? extends Event> type) {
        Class<?> c = type;
        while (c != null && c != Event.class && Event.class.isAssignableFrom(c)) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                c = c.getSuperclass();
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Cannot read the handler list of " + type.getName() + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    /**
     * Calls every handler by priority (LOWEST..MONITOR); a throwing handler is logged and the rest still run.
     * A synchronous event may only be fired on the main thread.
     */
    public void callEvent(Event event) {
        // An asynchronous event fired on the main thread passes here, while Bukkit throws
        // IllegalStateException for it.
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getDescription().getFullName(), ex);
            }
        }
    }
}
