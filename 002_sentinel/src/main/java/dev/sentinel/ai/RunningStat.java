package dev.sentinel.ai;

/**
 * Streaming statistics over one metric: count, mean and spread (Welford's method, so no sample is
 * kept), plus an exponentially weighted moving average that follows recent values. The gap
 * between the long-run mean and the moving average is what {@link #driftSigma(int)} measures.
 *
 * <p>Not thread-safe on its own; the profile that owns it decides who may touch it.</p>
 */
public final class RunningStat {

    /** The EWMA rate used when none is given: each new value moves the average 5 % of the way. */
    static final double DEFAULT_ALPHA = 0.05;

    private final double alpha;
    private long count;
    private double mean;
    /** Sum of squared distances from the mean (Welford's M2). */
    private double m2;
    private double ewma;

    public RunningStat() {
        this(DEFAULT_ALPHA);
    }

    private RunningStat(double alpha) {
        this.alpha = alpha;
    }

    /** Folds in one value; NaN and infinities are ignored so they cannot poison the running sums. */
    public void add(double x) {
        if (!Double.isFinite(x)) return;
        count++;
        double d = x - mean;
        mean += d / count;
        m2 += d * (x - mean);
        // The first value seeds the moving average.
        ewma = count == 1 ? x : ewma + alpha * (x - ewma);
    }

    public long count() {
        return count;
    }

    /** 0 when empty. */
    public double mean() {
        return mean;
    }

    /** Sample standard deviation; 0 with fewer than two values. */
    public double stdDev() {
        return count < 2 ? 0.0 : Math.sqrt(Math.max(0.0, m2 / (count - 1)));
    }

    /** Spread relative to the mean (stdDev / |mean|); 0 when the mean is 0. */
    public double coefficientOfVariation() {
        return mean == 0.0 ? 0.0 : stdDev() / Math.abs(mean);
    }

    /**
     * How many standard deviations {@code value} lies from the mean. Exactly 0 when fewer than
     * {@code minSamples} values were seen or there is no spread, so "not enough data" never reads
     * as evidence.
     */
    public double zScore(double value, long minSamples) {
        double sd = stdDev();
        if (count < Math.max(2, minSamples) || sd <= 0.0 || !Double.isFinite(value)) return 0.0;
        return (value - mean) / sd;
    }

    /**
     * How far recent behaviour (the moving average) has moved from the long-run mean, in standard
     * deviations; 0 until {@code minSamples} values were seen.
     */
    public double driftSigma(int minSamples) {
        double sd = stdDev();
        if (count < Math.max(2, minSamples) || sd <= 0.0) return 0.0;
        return (ewma - mean) / sd;
    }

    /** The moving average of recent values; 0 when empty. */
    public double ewma() {
        return ewma;
    }

    /** {@code count,mean,m2,ewma} — no ';', '=' or '|', which the profile line uses. */
    public String serialize() {
        return count + "," + mean + "," + m2 + "," + ewma;
    }

    /** Reads {@link #serialize()} output; anything unreadable gives an empty stat. */
    public static RunningStat deserialize(String s, double ewmaAlpha) {
        RunningStat r = new RunningStat(ewmaAlpha);
        if (s == null) return r;
        String[] p = s.trim().split(",");
        if (p.length != 4) return r;
        try {
            long c = Long.parseLong(p[0]);
            double mean = Double.parseDouble(p[1]);
            double m2 = Double.parseDouble(p[2]);
            double ewma = Double.parseDouble(p[3]);
            r.count = c;
            r.mean = mean;
            r.m2 = m2;
            r.ewma = ewma;
        } catch (NumberFormatException ignored) {
            // empty stat
        }
        return r;
    }
}
