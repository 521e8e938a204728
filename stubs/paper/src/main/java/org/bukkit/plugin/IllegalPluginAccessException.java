// Stand-in for the Paper API: org.bukkit.plugin.IllegalPluginAccessException, written from Sentinel's calls.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in registers listeners or tasks. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
