/*
 * Builds ten profiles that differ only in attack-timing variation. It checks that the pattern
 * miner reports nothing until the population is large enough, and then reports the three low
 * outliers as one group without names.
 */
package dev.sentinel.ai;

import static dev.sentinel.ai.ProfileStoreTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.util.JsonParse;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatternMinerTest {

    @TempDir Path dir;

    @Test
    void aSignatureSharedBySeveralPlayersIsReportedWithoutNamingThem() {
        Harness h = Harness.start(dir);
        try {
            AiEngine ai = new AiEngine(h.plugin);
            // Three values near 0.05 sit far below the seven between 0.27 and 0.33, so they form
            // the single low cluster.
            double[] cv = {0.05, 0.052, 0.054, 0.27, 0.28, 0.29, 0.30, 0.31, 0.32, 0.33};
            for (int i = 0; i < cv.length; i++) {
                // Seven profiles are below ai.min-population (8): nothing may be reported yet.
                if (i == 7) assertTrue(ai.patterns().mine().isEmpty());
                BehaviorProfile p = ai.profiles().get(UUID.randomUUID(), "Player" + i);
                // Twenty-five identical windows per profile, all with yaw jitter 1.0, so attack CV
                // is the only metric that differs between players.
                for (int w = 0; w < 25; w++) p.observe(window(1.0, cv[i]), 60);
            }
            List<PatternMiner.Pattern> found = ai.patterns().mine();
            assertEquals(1, found.size());
            PatternMiner.Pattern pat = found.get(0);
            assertEquals(3, pat.players());
            assertTrue(pat.describe().startsWith("3 players share an unusually low attack-timing variation"), pat.describe());
            assertEquals("low", JsonParse.object(pat.toJson()).get("direction"));
            // Every generated name starts with "Player", so this one substring check covers all
            // ten profiles.
            assertFalse((pat.describe() + pat.toJson()).contains("Player"));
        } finally {
            h.stop();
        }
    }
}
