// Stand-in for the Paper API: org.bukkit.event.EventPriority, written from Sentinel's calls.
package org.bukkit.event;

/** Handlers run in declaration order: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
