/*
 * Checks that behaviour profiles persist across an engine disable and a harness restart on the
 * same directory. Running statistics must come back to full precision, and a profile last seen
 * beyond the retention period must be dropped. The window helper is shared with the other AI tests
 * to build feature windows.
 */
package dev.sentinel.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.sentinel.Harness;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileStoreTest {

    @TempDir Path dir;

    /**
     * Every feature is fixed except yaw jitter and attack CV, the two inputs the AI tests vary.
     */
    static BehaviorFeatures window(double yawJitter, double attackCv) {
        return new BehaviorFeatures(200, 2.0, yawJitter, 0.8, 0.01, 0.2, 0.05, 0.9, 0.5, 10, 8.0, attackCv, 3.0, 0, 0);
    }

    @Test
    void learnedProfilesSurviveARestartAndStaleOnesRetire() {
        UUID alex = UUID.randomUUID();
        UUID gone = UUID.randomUUID();
        RunningStat before;
        Harness h = Harness.start(dir);
        try {
            AiEngine ai = new AiEngine(h.plugin);
            ai.enable();
            BehaviorProfile p = ai.profiles().get(alex, "Alex");
            // Each window counts 60 seconds, so 30 windows give the 30.0 observed minutes checked
            // after restart. Attack CV cycles through 0.2, 0.25 and 0.3, so its spread is
            // non-zero.
            for (int i = 0; i < 30; i++) p.observe(window(1.0 + i * 0.01, 0.2 + (i % 3) * 0.05), 60);
            before = p.metric(BehaviorProfile.ATTACK_CV);
            BehaviorProfile old = ai.profiles().get(gone, "Gone");
            old.observe(window(1.0, 0.3), 60);
            old.lastSeen = System.currentTimeMillis() - 91L * 86_400_000L; // past ai.profile-retention-days
            ai.disable();
        } finally {
            h.stop();
        }

        h = Harness.start(dir);
        try {
            AiEngine ai = new AiEngine(h.plugin);
            ai.enable();
            // Only Alex's profile is left after restart; the one last seen 91 days ago is gone.
            assertEquals(1, ai.profiles().all().size());
            BehaviorProfile back = ai.profiles().get(alex, "Alex");
            assertEquals(30.0, back.observedMinutes, 1e-9);
            RunningStat cv = back.metrics().get(BehaviorProfile.ATTACK_CV);
            assertEquals(before.count(), cv.count());
            assertEquals(before.mean(), cv.mean(), 1e-12);
            assertEquals(before.stdDev(), cv.stdDev(), 1e-12);
            assertEquals(before.ewma(), cv.ewma(), 1e-12);
            // Maturity compares observed minutes with the threshold: Alex's 30 passes 20 but not
            // 31. The population statistic pools only mature profiles, here Alex alone, so its
            // mean equals his.
            assertEquals(1, ai.profiles().matureCount(20.0));
            assertEquals(0, ai.profiles().matureCount(31.0));
            RunningStat pop = ai.profiles().population(BehaviorProfile.ATTACK_CV, 20.0);
            assertEquals(1, pop.count());
            assertEquals(before.mean(), pop.mean(), 1e-12);
            ai.disable();
        } finally {
            h.stop();
        }
    }
}
