package dev.sentinel.ai;

import dev.sentinel.Sentinel;
import dev.sentinel.util.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Cross-player pattern mining: looks for behavioural signatures several players share and the
 * rest of the server does not — the trace a common client or an unmodelled technique leaves,
 * which no single check classifies.
 *
 * <p>For each behavioural metric every mature profile contributes its own mean. The server norm
 * is the median of those means and the spread their scaled median absolute deviation, so the
 * outliers being looked for cannot drag the norm toward themselves. Players at least
 * {@code ai.population-sigma} from the norm on the same side whose values also sit close
 * together form a pattern once at least {@value #MIN_SHARED} of them agree. Patterns carry
 * counts and values only; the players behind them are never named.</p>
 */
public final class PatternMiner {

    /** Metrics that describe how a player plays rather than where or how fast they travel. */
    private static final List<String> METRICS = List.of(
            BehaviorProfile.ATTACK_CV, BehaviorProfile.ATTACK_INTERVAL, BehaviorProfile.PRE_ATTACK_SNAP,
            BehaviorProfile.ROT_QUANTUM, BehaviorProfile.YAW_JITTER, BehaviorProfile.PITCH_JITTER);
    /** A signature needs at least this many players before it counts as shared. */
    static final int MIN_SHARED = 3;
    /** A player's own mean must rest on this many windows (as in the population comparison). */
    private static final int MIN_PLAYER_SAMPLES = 10;

    private final Sentinel plugin;
    private final ProfileStore profiles;

    public PatternMiner(Sentinel plugin, ProfileStore profiles) {
        this.plugin = plugin;
        this.profiles = profiles;
    }

    /** One shared signature, strongest deviation in {@code sigma}; negative means below the norm. */
    public record Pattern(String metric, int players, double value, double norm, double sigma) {

        public String describe() {
            return players + " players share an unusually " + (sigma < 0 ? "low" : "high") + " "
                    + AiEngine.pretty(metric) + String.format(": %.4f against a server norm of %.4f (%+.1fσ)",
                    value, norm, sigma);
        }

        public String toJson() {
            return new Json().put("metric", metric).put("direction", sigma < 0 ? "low" : "high")
                    .put("players", players).put("value", value).put("norm", norm).put("sigma", sigma)
                    .toString();
        }
    }

    /** Mines the current profiles; most players first, then the largest deviation. */
    public List<Pattern> mine() {
        double minMinutes = plugin.getConfig().getDouble("ai.baseline-minutes", 20.0);
        int minPopulation = plugin.getConfig().getInt("ai.min-population", 8);
        double gate = plugin.getConfig().getDouble("ai.population-sigma", 3.0);
        List<Pattern> out = new ArrayList<>();
        for (String metric : METRICS) {
            List<Double> values = new ArrayList<>();
            for (BehaviorProfile p : profiles.matureWith(metric, minMinutes)) {
                RunningStat s = p.metrics().get(metric);
                if (s != null && s.count() >= MIN_PLAYER_SAMPLES) values.add(s.mean());
            }
            if (values.size() < Math.max(minPopulation, MIN_SHARED + 1)) continue;
            values.sort(null);
            double norm = median(values);
            List<Double> deviations = new ArrayList<>();
            for (double v : values) deviations.add(Math.abs(v - norm));
            deviations.sort(null);
            // 1.4826 × MAD estimates the standard deviation of a normal population.
            double spread = 1.4826 * median(deviations);
            if (spread <= 0) continue;
            List<Double> low = new ArrayList<>();
            List<Double> high = new ArrayList<>();
            for (double v : values) {
                double z = (v - norm) / spread;
                if (z <= -gate) low.add(v);
                else if (z >= gate) high.add(v);
            }
            clusters(metric, low, norm, spread, out);
            clusters(metric, high, norm, spread, out);
        }
        out.sort(Comparator.comparingInt(Pattern::players).reversed()
                .thenComparing(p -> -Math.abs(p.sigma())));
        return out;
    }

    /**
     * Groups sorted outliers whose neighbours lie within a quarter of the population spread (or 2 %
     * of the value) — players who are not just unusual but unusual in the same way.
     */
    private static void clusters(String metric, List<Double> sorted, double norm, double spread, List<Pattern> out) {
        int start = 0;
        for (int i = 1; i <= sorted.size(); i++) {
            boolean breaks = i == sorted.size()
                    || sorted.get(i) - sorted.get(i - 1) > Math.max(0.25 * spread, 0.02 * Math.abs(sorted.get(i)));
            if (!breaks) continue;
            int size = i - start;
            if (size >= MIN_SHARED) {
                double sum = 0;
                for (int k = start; k < i; k++) sum += sorted.get(k);
                double centre = sum / size;
                out.add(new Pattern(metric, size, centre, norm, (centre - norm) / spread));
            }
            start = i;
        }
    }

    private static double median(List<Double> sorted) {
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }
}
