/*
 * Counts alerts, punishments and blocked bots in concurrent counters, both in total and per check
 * name. It exposes them for display and for snapshot, which writes the three totals to the
 * database.
 */
package dev.sentinel.metrics;

import dev.sentinel.SentinelAI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe runtime metrics — no Bukkit API called after construction.
 */
public class MetricsManager {

    private final SentinelAI plugin;

    private final Map<String, AtomicLong> checkCounts   = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> punishCounts  = new ConcurrentHashMap<>();
    private final AtomicLong totalAlerts    = new AtomicLong();
    private final AtomicLong totalPunished  = new AtomicLong();
    private final AtomicLong botsBlocked    = new AtomicLong();

    /**
     * Set when the manager is created; getSessionUptime reports the milliseconds since then.
     */
    private long sessionStart = System.currentTimeMillis();

    public MetricsManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    public void recordFlag(String checkName) {
        // The first flag for a name creates its counter atomically, so concurrent first flags lose
        // no counts; the total rises with every per-check increment.
        checkCounts.computeIfAbsent(checkName, k -> new AtomicLong()).incrementAndGet();
        totalAlerts.incrementAndGet();
    }

    public void recordPunishment(String checkName) {
        punishCounts.computeIfAbsent(checkName, k -> new AtomicLong()).incrementAndGet();
        totalPunished.incrementAndGet();
    }

    public void recordBotBlock() { botsBlocked.incrementAndGet(); }

    /** Persists current counters to the database. */
    public void snapshot() {
        plugin.getDatabaseManager().saveMetricsSnapshot(
                totalAlerts.get(), totalPunished.get(), botsBlocked.get());
    }

    public long getTotalAlerts()    { return totalAlerts.get(); }
    public long getTotalPunished()  { return totalPunished.get(); }
    public long getBotsBlocked()    { return botsBlocked.get(); }
    public long getSessionUptime()  { return System.currentTimeMillis() - sessionStart; }

    /**
     * Returns the live map rather than a copy, so callers see later increments.
     */
    public Map<String, AtomicLong> getCheckCounts()   { return checkCounts; }
    public Map<String, AtomicLong> getPunishCounts()  { return punishCounts; }

    public String getTopCheck() {
        // Picks the check with the highest count, or N/A before any flag; on a tie, the map's
        // iteration order decides which name wins.
        return checkCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue((a, b) -> Long.compare(a.get(), b.get())))
                .map(Map.Entry::getKey)
                .orElse("N/A");
    }
}
