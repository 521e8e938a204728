// Stand-in for the Paper API: org.bukkit.event.Listener, written from Sentinel's calls.
package org.bukkit.event;

/** Marker for classes whose @EventHandler methods are registered with PluginManager.registerEvents. */
public interface Listener {
}
