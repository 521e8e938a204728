package dev.sentinel.checks;

import java.util.Arrays;
import java.util.Deque;

/**
 * Cadence / snap analyzer over a rolling window of attack samples. Two signals:
 *
 *  <ol>
 *    <li><b>Timing regularity</b> — machine-uniform attack intervals.
 *        Coefficient of variation &lt; threshold (and mean interval within cap).</li>
 *    <li><b>Target switching</b> — at least N distinct targets in the window.</li>
 *  </ol>
 *
 * Stateless: the caller owns the rolling sample deque and this method appends to it.
 */
public final class CadenceAnalyzer {

    private CadenceAnalyzer() {}

    /** Result of one analysis pass; a null result means nothing suspicious or not enough data. */
    public record Verdict(double meanMs, double cv, int distinctTargets, int samples) {}

    /**
     * Feed the window and ask whether it's suspicious yet.
     *
     * @param samples            sliding-window deque of {timestampMs, targetKey}; caller-owned
     * @param now                current timestamp
     * @param targetKey          key of the entity this attack hit; only distinctness is used
     * @param sampleSize         samples to keep; nothing is judged until the window is full
     * @param maxMeanMs          mean inter-hit ms must not exceed this to fire
     * @param maxCv              CV (stddev / mean) must be below this to fire
     * @param minDistinctTargets distinct targets in the window required to fire
     */
    public static Verdict evaluate(Deque<long[]> samples, long now, long targetKey,
                                   int sampleSize, long maxMeanMs, double maxCv, int minDistinctTargets) {
        // The new sample is appended before trimming, so it always counts, and the oldest entries
        // are dropped until at most sampleSize remain.
        samples.addLast(new long[]{now, targetKey});
        while (samples.size() > sampleSize) samples.removeFirst();
        if (samples.size() < sampleSize) return null;

        long[][] s = samples.toArray(new long[0][]);
        int n = s.length - 1;
        // At least two samples are needed to form one gap, so a sampleSize of 0 or 1 never fires.
        if (n < 1) return null;

        double[] gaps = new double[n];
        double sum = 0;
        // Gaps follow deque order, so timestamps are expected to be non-decreasing. Example:
        // stamps 0, 90, 200 give gaps 90 and 110, with a mean of 100.
        for (int i = 1; i < s.length; i++) { gaps[i - 1] = s[i][0] - s[i - 1][0]; sum += gaps[i - 1]; }
        double mean = sum / n;
        // A zero mean (every hit in the same millisecond) stops here, which keeps the CV division
        // below defined.
        if (mean <= 0 || mean > maxMeanMs) return null;

        // distinct targets — snap rate
        long distinct = Arrays.stream(s).map(a -> a[1]).distinct().count();
        // Distinct keys are counted over every sample in the window, including the one just added.
        if (distinct < minDistinctTargets) return null;

        // CV of gaps — lower = more suspicious regularity
        double var = 0;
        for (double g : gaps) var += (g - mean) * (g - mean);
        // This is the population deviation, divided by n. For gaps 90 and 110: var = 200 / 2 =
        // 100, stddev = 10, cv = 0.1. Identical gaps give a cv of 0.
        double cv = Math.sqrt(var / n) / mean;
        if (cv >= maxCv) return null;

        return new Verdict(mean, cv, (int) distinct, s.length);
    }
}
