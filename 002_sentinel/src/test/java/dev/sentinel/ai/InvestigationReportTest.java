/*
 * Checks how an investigation report changes as a player's behaviour profile fills. With no
 * history it reports LEARNING; after a long stable baseline followed by shifted windows it leads
 * with a behaviour-drift finding. It also checks that the rendered text and the JSON form agree
 * with the report.
 */
package dev.sentinel.ai;

import static dev.sentinel.ai.ProfileStoreTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.ai.InvestigationReport.Risk;
import dev.sentinel.util.JsonParse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvestigationReportTest {

    @TempDir Path dir;

    @Test
    void investigationLearnsFirstThenReportsABehaviourChange() {
        Harness h = Harness.start(dir);
        try {
            AiEngine ai = new AiEngine(h.plugin);
            ai.enable();
            Player p = h.join("Steve");
            // A freshly joined player has no observed windows, so the report can only say the
            // baseline is still being built.
            InvestigationReport first = ai.investigate(p);
            assertEquals(Risk.LEARNING, first.risk);
            assertTrue(String.join("\n", first.render()).contains("still building a baseline"));

            BehaviorProfile prof = ai.profiles().get(p.getUniqueId(), p.getName());
            // A fixed seed makes the yaw jitter identical on every run. 400 windows around 1.0 set
            // the baseline, then 30 around 3.0, about twenty standard deviations (0.1 each) above
            // it, produce the drift.
            Random rnd = new Random(7);
            for (int i = 0; i < 400; i++) prof.observe(window(1.0 + rnd.nextGaussian() * 0.1, 0.3), 60);
            for (int i = 0; i < 30; i++) prof.observe(window(3.0 + rnd.nextGaussian() * 0.1, 0.3), 60);
            InvestigationReport r = ai.investigate(p);

            assertTrue(r.behaviourChange.startsWith("yaw jitter shifted"), r.behaviourChange);
            assertEquals("behaviour-drift", r.ranked().get(0).source());
            // A drift on its own is worth noting, never "elevated or above".
            assertNotEquals(Risk.LEARNING, r.risk);
            // The ordinal comparison relies on the Risk constants being declared from lowest to
            // highest.
            assertTrue(r.risk.ordinal() < Risk.ELEVATED.ordinal());
            String text = String.join("\n", r.render());
            assertTrue(text.contains("Steve") && text.contains("Behaviour change") && text.contains(r.risk.label), text);
            // The JSON is parsed back so the risk name and first finding are read as a consumer of
            // the export would read them.
            Map<String, Object> json = JsonParse.object(r.toJson());
            assertEquals(r.risk.name(), json.get("risk"));
            assertEquals("behaviour-drift", ((Map<?, ?>) ((List<?>) json.get("findings")).get(0)).get("source"));
            ai.disable();
        } finally {
            h.stop();
        }
    }
}
