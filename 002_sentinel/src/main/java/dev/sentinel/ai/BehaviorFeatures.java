package dev.sentinel.ai;

import dev.sentinel.replay.ReplayRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * One window of player movement/behaviour reduced to scalar features.
 *
 * @param ticks              number of samples in the window
 * @param yawDeltaMean       mean absolute horizontal rotation per sample
 * @param yawDeltaStdDev     spread of rotation — bots are unnaturally even
 * @param pitchDeltaStdDev   vertical equivalent
 * @param rotationQuantum    common yaw increment; multiples betray snapping (-1 if too few deltas)
 * @param hSpeedMean         mean horizontal speed (blocks/tick)
 * @param hSpeedStdDev       speed spread
 * @param groundRatio        fraction of ticks on the ground
 * @param sprintRatio        fraction of ticks sprinting
 * @param attacks            number of attack events in the window
 * @param attackIntervalMean mean ticks between attacks
 * @param attackIntervalCv   coefficient of variation of attack cadence — low = robotic
 *                           (-1 if fewer than three intervals)
 * @param preAttackSnap      mean yaw change on the samples that carried an attack
 * @param places             block placements (bridging/scaffold signal)
 * @param breaks             block breaks
 */
public record BehaviorFeatures(
        int ticks,
        double yawDeltaMean,
        double yawDeltaStdDev,
        double pitchDeltaStdDev,
        double rotationQuantum,
        double hSpeedMean,
        double hSpeedStdDev,
        double groundRatio,
        double sprintRatio,
        int attacks,
        double attackIntervalMean,
        double attackIntervalCv,
        double preAttackSnap,
        int places,
        int breaks
) {
    /** A window with too little data to characterise should not be analysed at all. */
    public static final BehaviorFeatures EMPTY = new BehaviorFeatures(
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    /** True when there is enough signal for the numbers to mean anything. */
    public boolean usable(int minTicks) {
        return ticks >= minTicks;
    }

    /**
     * Java's % keeps the sign of the dividend, so the result is wrapped into −180..180; 359° → 1°
     * gives (1−359)%360 = −358, then +360 = 2.
     */
    private static double angleDelta(double a, double b) {
        double d = (a - b) % 360.0;
        if (d > 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /**
     * Derive the feature vector from a replay window.
     *
     * @param window ordered samples, oldest first
     */
    public static BehaviorFeatures from(List<ReplayRecorder.Sample> window) {
        // At least three samples give two deltas.
        if (window == null || window.size() < 3) return EMPTY;

        RunningStat yawD = new RunningStat();
        RunningStat pitchD = new RunningStat();
        RunningStat hSpeed = new RunningStat();
        List<Double> yawDeltas = new ArrayList<>();
        int ground = 0;
        int sprint = 0;
        int attacks = 0;
        int places = 0;
        int breaks = 0;
        List<Integer> attackTicks = new ArrayList<>();
        RunningStat snap = new RunningStat();

        // Deltas are taken between consecutive samples, so the first sample serves only as a
        // reference and the ratios divide by size−1.
        for (int i = 1; i < window.size(); i++) {
            var cur = window.get(i);
            var prev = window.get(i - 1);
            double dYaw = Math.abs(angleDelta(cur.yaw(), prev.yaw()));
            double dPitch = Math.abs(cur.pitch() - prev.pitch());
            yawD.add(dYaw);
            pitchD.add(dPitch);
            // Only deltas between 0.01° and 40° feed the quantum, which leaves out still frames
            // and large flicks.
            if (dYaw > 0.01 && dYaw < 40) yawDeltas.add(dYaw);
            double dx = cur.x() - prev.x();
            double dz = cur.z() - prev.z();
            hSpeed.add(Math.sqrt(dx * dx + dz * dz));
            if (cur.onGround()) ground++;
            // Bit 0 of flags is read as sprinting.
            if ((cur.flags() & 1) != 0) sprint++;
            if (cur.attacked()) {
                attacks++;
                attackTicks.add(cur.tick());
                // Rotation on the sample that carried the attack.
                snap.add(dYaw);
            }
            if (cur.placed()) places++;
            if (cur.broke()) breaks++;
        }
        int n = window.size() - 1;
        if (n <= 0) return EMPTY;

        RunningStat interval = new RunningStat();
        for (int i = 1; i < attackTicks.size(); i++) {
            int d = attackTicks.get(i) - attackTicks.get(i - 1);
            // Intervals of 0 and of 200 ticks or more are dropped; attacks at ticks 10, 20 and 400
            // leave one interval, 10.
            if (d > 0 && d < 200) interval.add(d);
        }

        // ticks is the sample count, not the delta count n; the CV needs three intervals, so at
        // least four attacks; preAttackSnap is 0 when no attack happened.
        return new BehaviorFeatures(
                window.size(),
                yawD.mean(), yawD.stdDev(), pitchD.stdDev(),
                quantum(yawDeltas),
                hSpeed.mean(), hSpeed.stdDev(),
                (double) ground / n, (double) sprint / n,
                attacks,
                interval.mean(), interval.count() >= 3 ? interval.coefficientOfVariation() : -1,
                snap.count() > 0 ? snap.mean() : 0,
                places, breaks);
    }

    /**
     * Approximate greatest common divisor of up to 200 yaw deltas, using a Euclidean
     * remainder loop with a 1e-4 tolerance. Returns -1 if fewer than 12 deltas are
     * available.
     */
    private static double quantum(List<Double> deltas) {
        // Twelve deltas are the minimum; a common increment found in fewer is not reported.
        if (deltas.size() < 12) return -1;
        double g = 0;
        int used = 0;
        for (double d : deltas) {
            // gcd(0, d) returns d, so the first delta seeds g; e.g. 1.5 and 4.5 give 1.5, and
            // adding 2.25 gives 0.75. Only the first 200 deltas are used.
            g = gcd(g, d);
            if (++used >= 200) break;
        }
        return g;
    }

    private static double gcd(double a, double b) {
        a = Math.abs(a);
        b = Math.abs(b);
        // A remainder at or below 1e-4 ends the loop, so values within that tolerance of a
        // multiple count as multiples.
        while (b > 1e-4) {
            double t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
