// Stand-in for the Paper API: org.bukkit.plugin.RegisteredListener, written from Sentinel's calls.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One @EventHandler method of a registered Listener. */
public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final Class<? extends Event> eventClass;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Method method, Class<? extends Event> eventClass,
                              EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.eventClass = eventClass;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Calls the handler unless it ignores cancelled events and this one is cancelled; rethrows what it throws. */
    public void callEvent(Event event) throws Throwable {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        // A shared HandlerList also carries sibling subclasses; only matching ones reach the method.
        if (!eventClass.isInstance(event)) return;
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
