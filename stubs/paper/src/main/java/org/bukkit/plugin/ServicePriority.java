// Stand-in for the Paper API: org.bukkit.plugin.ServicePriority, written from Sentinel's calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
