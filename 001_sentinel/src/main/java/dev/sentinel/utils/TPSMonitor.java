package dev.sentinel.utils;

import dev.sentinel.SentinelAI;

import org.bukkit.Bukkit;

/**
 * Monitors server TPS and provides a leniency multiplier that grows as TPS drops.
 */
public class TPSMonitor {

    private double cachedTPS = 20.0;

    public TPSMonitor(SentinelAI plugin) {
        // First sample runs at once, then every 80 ticks (4 seconds at 20 TPS).
        Bukkit.getScheduler().runTaskTimer(plugin, this::sample, 0L, 80L);
    }

    private void sample() {
        // Get 1-min TPS sample — index 0
        double[] tpsArray = Bukkit.getServer().getTPS();
        // An empty array falls back to 20, which reads as not lagging.
        cachedTPS = tpsArray.length > 0 ? tpsArray[0] : 20.0;
    }

    /** Return the most recent TPS reading (1-min average). */
    public double getTPS() {
        return cachedTPS;
    }

    /** True when the server is running below 17 TPS. */
    public boolean isLagging() {
        return cachedTPS < 17.0;
    }

    /** Leniency multiplier for the current TPS. 1.0 = normal. */
    public double getLeniencyMultiplier() {
        // Example: 18 TPS gives 1.15, 16 gives 1.35, 14 gives 1.6.
        if (cachedTPS >= 19.0) return 1.0;
        if (cachedTPS >= 17.0) return 1.15;
        if (cachedTPS >= 15.0) return 1.35;
        return 1.6;
    }
}
