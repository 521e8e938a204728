// Stand-in for the Paper API: org.bukkit.event.HandlerList, written from Sentinel's calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The handlers of one event class (and of its subclasses that share it), kept sorted by priority. */
public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private volatile RegisteredListener[] handlers = new RegisteredListener[0];

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> list = new ArrayList<>(List.of(handlers));
        list.add(listener);
        // Stable sort: equal priorities keep registration order.
        list.sort(Comparator.comparing(RegisteredListener::getPriority));
        handlers = list.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        List<RegisteredListener> list = new ArrayList<>(List.of(handlers));
        list.removeIf(r -> r.getPlugin() == plugin);
        handlers = list.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return handlers;
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : getHandlerLists()) h.unregister(plugin);
    }

    public static void unregisterAll() {
        for (HandlerList h : getHandlerLists()) {
            synchronized (h) {
                h.handlers = new RegisteredListener[0];
            }
        }
    }

    public static List<HandlerList> getHandlerLists() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
}
