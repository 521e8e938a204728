package dev.sentinel.ai;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Joins Sentinel's detections into incidents — groups of {@link Detection}s that plausibly describe a
 * single episode of play — and scores how strongly the evidence corroborates itself.
 *
 * <p>An isolated flag is weak evidence; a flag that arrives together with a different flag from an
 * unrelated check inside a tight time window is much stronger, because it requires independent
 * measurement families to agree about the same few seconds of play. The engine therefore scores not the
 * count of detections but their <b>independence</b> (distinct categories), breadth (distinct checks) and
 * volume (summed violation level).</p>
 */
public final class CorrelationEngine {

    /** One detection the AI has been told about. */
    public record Detection(long time, String checkId, String category, String detail, double vl) {}

    /**
     * A corroborated cluster of detections.
     *
     * @param categories distinct measurement families involved (movement, combat, packet, …)
     * @param checks     distinct individual checks involved
     * @param strength   the independence-weighted corroboration score
     */
    public record Incident(long start, long end, List<Detection> detections,
                           Set<String> checks, Set<String> categories, double strength) {

        public long spanMillis() {
            // Clamped so the span is never negative.
            return Math.max(0, end - start);
        }

        public int independentSources() {
            return categories.size();
        }

        public String dominantCategory() {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (Detection d : detections) {
                counts.merge(d.category(), 1, Integer::sum);
            }
            // Stream max keeps the first of equal values, so on a tie the category seen earliest
            // wins.
            return counts.entrySet().stream().max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey).orElse("unknown");
        }
    }

    private final Sentinel plugin;
    private final Map<UUID, Deque<Detection>> recent = new ConcurrentHashMap<>();

    /** check id → readable category, resolved lazily. */
    private volatile Map<String, String> categoryCache = Map.of();

    public CorrelationEngine(Sentinel plugin) {
        this.plugin = plugin;
    }

    /**
     * Records a detection, trimming the player's memory to the configured size and age.
     */
    public void record(UUID uuid, String checkId, String detail, double vl) {
        // Detections with a null uuid or null checkId are dropped without being recorded.
        if (uuid == null || checkId == null) {
            return;
        }
        Deque<Detection> q = recent.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        int cap = plugin.getConfig().getInt("ai.detection-memory", 200);
        long keepMs = plugin.getConfig().getLong("ai.detection-memory-minutes", 30) * 60_000L;
        long now = System.currentTimeMillis();
        // ArrayDeque is not thread-safe, and the concurrent map only guards lookup. Every read and
        // write of a deque therefore locks that deque, as detections() does too.
        synchronized (q) {
            q.addLast(new Detection(now, checkId, categoryOf(checkId), detail, vl));
            // The size cap is applied before the age limit. Both settings are re-read on every
            // call, and a cap of 0 or less drops even the new entry.
            while (q.size() > cap) {
                q.removeFirst();
            }
            // Age trimming runs only when a new detection arrives. An idle player's old detections
            // stay until the next record() or forget(), and incidents() does not filter them by
            // age.
            while (!q.isEmpty() && now - q.peekFirst().time() > keepMs) {
                q.removeFirst();
            }
        }
    }

    /** The player's remembered detections, oldest first. Snapshot — safe to iterate off-thread. */
    public List<Detection> detections(UUID uuid) {
        Deque<Detection> q = recent.get(uuid);
        if (q == null) {
            return List.of();
        }
        synchronized (q) {
            // The copy is taken under the lock so callers never iterate the live deque.
            return new ArrayList<>(q);
        }
    }

    public void forget(UUID uuid) {
        recent.remove(uuid);
    }

    /** Clusters the player's remembered detections into corroborated incidents, strongest first. */
    public List<Incident> incidents(UUID uuid) {
        List<Detection> all = detections(uuid);
        if (all.isEmpty()) {
            return List.of();
        }
        long gap = plugin.getConfig().getLong("ai.incident-gap-seconds", 20) * 1000L;
        List<Incident> out = new ArrayList<>();
        List<Detection> cur = new ArrayList<>();
        long lastTime = all.get(0).time();
        for (Detection d : all) {
            // The gap is measured between consecutive detections, not from the incident start.
            // Detections 15 s apart therefore chain into a single incident of any length.
            if (!cur.isEmpty() && d.time() - lastTime > gap) {
                out.add(build(cur));
                cur = new ArrayList<>();
            }
            cur.add(d);
            lastTime = d.time();
        }
        if (!cur.isEmpty()) {
            out.add(build(cur));
        }
        // The sort is stable, so incidents of equal strength stay in chronological order.
        out.sort((a, b) -> Double.compare(b.strength(), a.strength()));
        return out;
    }

    /** The single strongest incident for a player, or {@code null} if they have none recent. */
    public Incident strongest(UUID uuid) {
        List<Incident> list = incidents(uuid);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Builds an incident and scores it. The score rewards <em>breadth</em> and <em>independence</em> and is
     * only logarithmic in the summed violation level, so many detections from one subsystem count for less
     * than a few from unrelated ones.
     */
    private Incident build(List<Detection> group) {
        Set<String> checks = new LinkedHashSet<>();
        Set<String> cats = new LinkedHashSet<>();
        double vlSum = 0;
        for (Detection d : group) {
            checks.add(d.checkId());
            cats.add(d.category());
            vlSum += d.vl();
        }
        // Independence is the dominant factor: each extra independent family multiplies confidence far more
        // than piling duplicate detections from the same subsystem does.
        double corroboration = Math.pow(cats.size(), 1.6);
        double breadth = Math.sqrt(checks.size());
        double volume = Math.log1p(vlSum);
        double strength = corroboration * breadth * (1.0 + volume);
        return new Incident(group.get(0).time(), group.get(group.size() - 1).time(), List.copyOf(group),
                checks, cats, strength);
    }

    // ── category resolution ──────────────────────────────────────────────────

    /**
     * Resolves a check id to a measurement-family category, taken from the last segment of the registered
     * check's package name.
     */
    public String categoryOf(String checkId) {
        Map<String, String> cache = categoryCache;
        // The cache is filled once, on the first call that finds registered checks. Until then it
        // is rebuilt on every call. Checks registered after it fills fall through to the id-based
        // fallback.
        if (cache.isEmpty()) {
            Map<String, String> built = new LinkedHashMap<>();
            try {
                for (Check c : plugin.checks().getChecks()) {
                    String pkg = c.getClass().getPackageName();
                    int dot = pkg.lastIndexOf('.');
                    String leaf = dot >= 0 ? pkg.substring(dot + 1) : pkg;
                    built.put(c.id(), capitalize(leaf));
                }
            } catch (Throwable ignored) {
            }
            if (!built.isEmpty()) {
                // The map is published as an immutable copy through the volatile field, so readers
                // see it complete. Duplicate ids keep the last check's category.
                cache = Map.copyOf(built);
                categoryCache = cache;
            }
        }
        String hit = cache.get(checkId);
        if (hit != null) {
            return hit;
        }
        // Fallback: infer from the id so an unregistered check still buckets sensibly.
        String id = checkId == null ? "" : checkId.toLowerCase(Locale.ROOT);
        // Order matters: Packet is tested first, so an id that also contains "speed" or "hit"
        // lands here. Combat is tested before Movement, so "velocity" is Combat.
        if (id.startsWith("badpackets") || id.startsWith("timer") || id.contains("packet") || id.startsWith("crash") || id.startsWith("aim")) {
            return "Packet";
        }
        if (id.contains("aura") || id.contains("reach") || id.contains("click") || id.contains("hit") || id.contains("crit") || id.contains("velocity")) {
            return "Combat";
        }
        if (id.contains("fly") || id.contains("speed") || id.contains("jump") || id.contains("step")
                || id.contains("spider") || id.contains("climb") || id.contains("motion") || id.contains("walk")) {
            return "Movement";
        }
        return "Player";
    }

    private static String capitalize(String s) {
        // An empty package leaf maps to "Player", the same bucket as the fallback.
        return s == null || s.isEmpty() ? "Player" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
