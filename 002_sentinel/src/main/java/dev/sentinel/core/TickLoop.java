package dev.sentinel.core;

import dev.sentinel.Sentinel;

/**
 * A tiny heartbeat task: counts server ticks and estimates the TPS so other parts of the plugin (lag compensation) can
 * tell when the server is lagging and adjust tolerance accordingly.
 */
public class TickLoop {

    private final Sentinel plugin;
    private volatile long tick = 0;
    private long windowStartNanos = System.nanoTime();
    private volatile double tps = 20.0;
    private volatile double minTps = 17.5;
    private static final int WINDOW = 40; // average over 2 seconds

    public TickLoop(Sentinel plugin) { this.plugin = plugin; }

    public void start() {
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            tick++;
            if (tick % WINDOW == 0) {
                long now = System.nanoTime();
                double seconds = (now - windowStartNanos) / 1_000_000_000.0;
                windowStartNanos = now;
                tps = Math.min(20.0, WINDOW / Math.max(0.001, seconds));
                minTps = plugin.getConfig().getDouble("lag-compensation.min-tps", 17.5);
            }
        }, 1L, 1L);
    }

    public long currentTick() { return tick; }

    public double tps() { return tps; }

    public boolean isLagging() { return tps < minTps; }
}
