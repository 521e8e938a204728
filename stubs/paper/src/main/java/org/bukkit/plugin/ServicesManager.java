// Stand-in for the Paper API: org.bukkit.plugin.ServicesManager, written from Sentinel's calls.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Providers of a service by class; load() returns the one with the highest priority. */
public class ServicesManager {
    private record Registration(Object provider, Plugin plugin, ServicePriority priority) {
    }

    private final Map<Class<?>, List<Registration>> providers = new HashMap<>();

    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<Registration> list = providers.computeIfAbsent(service, k -> new ArrayList<>());
        list.add(new Registration(provider, plugin, priority));
        list.sort(Comparator.comparing(Registration::priority).reversed());
    }

    public synchronized <T> T load(Class<T> service) {
        List<Registration> list = providers.get(service);
        return list == null || list.isEmpty() ? null : service.cast(list.get(0).provider());
    }

    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(list -> list.removeIf(r -> r.plugin() == plugin));
    }
}
