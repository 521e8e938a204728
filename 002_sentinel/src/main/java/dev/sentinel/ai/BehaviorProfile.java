package dev.sentinel.ai;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The durable memory Sentinel builds about one player. A player is compared against <em>their own</em>
 * history, so a metric that would be anomalous for a new joiner can be unremarkable for someone who has
 * always behaved that way, and {@link #driftReport()} picks out the metric on which recent behaviour
 * differs most from the long-run baseline.
 *
 * <p>Every metric is a {@link RunningStat}, and the whole profile can be written to and read back from a
 * single line via {@link #serialize()} and {@link #deserialize(UUID, String)}.</p>
 */
public final class BehaviorProfile {

    /** Everything below is about this one player. */
    public final UUID uuid;
    public String name;
    public long firstSeen;
    public long lastSeen;
    public long observedWindows;
    /** Cumulative real-time the player has been observed over, in minutes. */
    public double observedMinutes;

    // Named running statistics, keyed by the constants below.
    private final Map<String, RunningStat> metrics = new LinkedHashMap<>();

    public static final String YAW_JITTER = "yaw_jitter";
    public static final String PITCH_JITTER = "pitch_jitter";
    public static final String ROT_QUANTUM = "rot_quantum";
    public static final String SPEED = "speed";
    public static final String ATTACK_INTERVAL = "attack_interval";
    public static final String ATTACK_CV = "attack_cv";
    public static final String PRE_ATTACK_SNAP = "pre_attack_snap";

    public BehaviorProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.firstSeen = System.currentTimeMillis();
        this.lastSeen = firstSeen;
    }

    /**
     * Reading a metric also creates it, so the key then appears in metrics(), serialize() and
     * driftReport() even with no samples added.
     */
    public RunningStat metric(String key) {
        return metrics.computeIfAbsent(key, k -> new RunningStat());
    }

    /**
     * This is the live map, so changes made through it alter the profile.
     */
    public Map<String, RunningStat> metrics() {
        return metrics;
    }

    /** Folds a finished window's features into the profile. Windows shorter than 20 ticks are ignored. */
    public void observe(BehaviorFeatures f, double windowSeconds) {
        // Windows under 20 ticks are not counted at all, so they add nothing to observedWindows,
        // observedMinutes or mature().
        if (f == null || f.ticks() < 20) {
            return;
        }
        observedWindows++;
        // For example, a 30-second window adds 0.5 minutes.
        observedMinutes += windowSeconds / 60.0;
        lastSeen = System.currentTimeMillis();

        metric(YAW_JITTER).add(f.yawDeltaStdDev());
        metric(PITCH_JITTER).add(f.pitchDeltaStdDev());
        metric(SPEED).add(f.hSpeedMean());
        // Only non-negative quanta are recorded, so this metric can hold fewer samples than jitter
        // or speed.
        if (f.rotationQuantum() >= 0) {
            metric(ROT_QUANTUM).add(f.rotationQuantum());
        }
        // Attack metrics need at least 3 attacks in the window; ATTACK_CV also needs a
        // non-negative value.
        if (f.attacks() >= 3) {
            metric(ATTACK_INTERVAL).add(f.attackIntervalMean());
            metric(PRE_ATTACK_SNAP).add(f.preAttackSnap());
            if (f.attackIntervalCv() >= 0) {
                metric(ATTACK_CV).add(f.attackIntervalCv());
            }
        }
    }

    /** {@code true} once the player has been observed for at least {@code minMinutes}. */
    public boolean mature(double minMinutes) {
        return observedMinutes >= minMinutes;
    }

    /**
     * The single metric on which this player's recent behaviour diverges most from their own long-run
     * behaviour, as a z-score, or {@code null} if no metrics have been recorded yet.
     */
    public Drift driftReport() {
        Drift worst = null;
        for (Map.Entry<String, RunningStat> e : metrics.entrySet()) {
            double s = e.getValue().driftSigma(30);
            // Ranked by absolute value, so a drop counts as much as a rise. The strict comparison
            // means a tie keeps the earlier metric in insertion order.
            if (worst == null || Math.abs(s) > Math.abs(worst.sigma)) {
                worst = new Drift(e.getKey(), s, e.getValue().mean(), e.getValue().ewma());
            }
        }
        return worst;
    }

    public record Drift(String metric, double sigma, double baseline, double recent) {}

    // ── persistence ──────────────────────────────────────────────────────────

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        // '|' separates the header fields, so it is replaced in the name. The layout is
        // name|firstSeen|lastSeen|observedWindows|observedMinutes|metrics. An empty metric section
        // still leaves the trailing '|'.
        sb.append(name == null ? "" : name.replace('|', '_')).append('|').append(firstSeen).append('|')
                .append(lastSeen).append('|').append(observedWindows).append('|').append(observedMinutes).append('|');
        boolean first = true;
        for (Map.Entry<String, RunningStat> e : metrics.entrySet()) {
            if (!first) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue().serialize());
            first = false;
        }
        return sb.toString();
    }

    public static BehaviorProfile deserialize(UUID uuid, String line) {
        BehaviorProfile p = new BehaviorProfile(uuid, "");
        if (line == null || line.isEmpty()) {
            return p;
        }
        // With a limit of 6 the metric section stays in one piece. A positive limit also keeps a
        // trailing empty field, which the isEmpty check below handles.
        String[] parts = line.split("\\|", 6);
        if (parts.length < 5) {
            return p;
        }
        try {
            p.name = parts[0];
            p.firstSeen = Long.parseLong(parts[1]);
            p.lastSeen = Long.parseLong(parts[2]);
            p.observedWindows = Long.parseLong(parts[3]);
            p.observedMinutes = Double.parseDouble(parts[4]);
        } catch (NumberFormatException badHeader) {
            // A corrupt header discards the stored data; only the name is kept.
            return new BehaviorProfile(uuid, parts[0]);
        }
        if (parts.length >= 6 && !parts[5].isEmpty()) {
            for (String kv : parts[5].split(";")) {
                int eq = kv.indexOf('=');
                // Entries with no '=' or an empty key are skipped.
                if (eq > 0) {
                    // The EWMA rate is supplied on load.
                    p.metrics.put(kv.substring(0, eq), RunningStat.deserialize(kv.substring(eq + 1), RunningStat.DEFAULT_ALPHA));
                }
            }
        }
        return p;
    }
}
