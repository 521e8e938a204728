/*
 * Exercises the AI engine end to end against a running plug-in. The engine and replay recorder are
 * built by hand, enabled, and written into the plug-in's private fields by reflection, so the rest
 * of the plug-in reaches these instances. The first test ticks the server to produce behaviour
 * windows and feeds two violations. It then checks the saved replay clip, the investigation
 * report, the assistant's answers and the daily summary, and finally quits the player. The second
 * test shows that with ai.enabled set to false no detection is recorded and an investigation
 * returns a fixed message.
 */
package dev.sentinel.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.Sentinel;
import dev.sentinel.replay.ReplayRecorder;
import dev.sentinel.util.Msg;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licensed: the AI engine and the replay recorder it samples, built as activateRuntime builds them and put where
 * activateRuntime puts them (the fields behind plugin.ai() / plugin.replay(), which the pipeline and the sampler read).
 */
class AiEngineTest {

    @TempDir Path dir;

    /**
     * Sets a private field of Sentinel by its exact declared name, bypassing access checks. A
     * wrong name makes getDeclaredField throw NoSuchFieldException.
     */
    private static void install(Sentinel plugin, String field, Object part) throws ReflectiveOperationException {
        var f = Sentinel.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(plugin, part);
    }

    /**
     * Parses each line with Msg.mm into a component and serializes it to plain text, one per
     * output line, so assertions match the words without formatting tags.
     */
    private static String plain(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(PlainTextComponentSerializer.plainText().serialize(Msg.mm(l))).append('\n');
        return sb.toString();
    }

    @Test
    void samplesReplayWindowsCorrelatesDetectionsAndAnswersStaff() throws Exception {
        // A 2-second sample interval makes each window worth 2/60 of a minute. The 0.05-minute
        // baseline (3 seconds) is therefore passed by the second window, because 4/60 ≈ 0.067.
        Harness h = Harness.start(dir, Map.of("ai.sample-interval-seconds", 2, "ai.baseline-minutes", 0.05));
        ReplayRecorder rec = new ReplayRecorder(h.plugin);
        AiEngine ai = new AiEngine(h.plugin);
        try {
            rec.enable();
            ai.enable();
            // Installed after enable, so plugin.ai() and plugin.replay() return these instances to
            // the violation pipeline and the sampler.
            install(h.plugin, "replay", rec);
            install(h.plugin, "ai", ai);
            Player alice = h.join("Alice");
            UUID id = alice.getUniqueId();
            // At 20 ticks a second, 300 ticks are 15 seconds; draining async tasks lets the
            // sampled window be analysed before the count is read.
            h.host.tick(300);   // first sample after 15 s
            h.host.drainAsync();
            assertEquals(1, ai.windowsAnalysed());
            // One window of 2 seconds adds 2/60 of a minute to Alice's observed time.
            assertEquals(2 / 60.0, ai.profiles().get(id, "Alice").observedMinutes, 1e-9);

            // Two violations from different families land back to back. The clip is written off
            // the main thread, so the loop below polls for up to 5 seconds before reading it.
            h.plugin.suspicion().violation("speed-a", 1.0, alice, "moved 9.1 b/s", 1.0);
            h.plugin.suspicion().violation("killaura-a", 1.0, alice, "hit 3 targets", 1.0);
            long end = System.currentTimeMillis() + 5000;   // the pipeline saved one clip (the second fell in its cooldown)
            while (h.plugin.records().recentReplays(id, 5).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
            assertEquals("speed-a", h.plugin.records().recentReplays(id, 5).get(0).checkId);

            h.host.tick(40);    // a second window: the 0.05-minute baseline is reached
            h.host.drainAsync();
            InvestigationReport r = ai.investigate(alice);
            // Both violations count as detections from two categories, yet the join and teleport
            // context weighed against them keeps the risk at LOW.
            assertEquals(2, r.detectionCount);
            assertEquals(2, r.independentSources, "Movement and Combat");
            assertEquals(InvestigationReport.Risk.LOW, r.risk, "discounted: she only just joined");
            assertTrue(r.conclusion.startsWith("Two independent measurement families agree on the same episode")
                    && r.conclusion.contains("Weighed against this: the player had teleported within the last 3 seconds; "
                    + "the player had only just joined"), r.conclusion);
            assertEquals("/ac replay Alice", r.replayHint);

            // The player name is matched regardless of case. Free text is routed to an
            // investigation or a category tally, and anything unrecognised gets the help text.
            assertTrue(plain(AiAssistant.answer(h.plugin, ai, "Why was ALICE flagged?")).contains("Investigation: Alice"));
            assertTrue(plain(AiAssistant.answer(h.plugin, ai, "what kind of cheating is most common"))
                    .contains("Detections by category (since restart)\n  • Movement 1\n  • Combat 1"));
            assertTrue(plain(AiAssistant.answer(h.plugin, ai, "hello")).contains("Things I understand"));
            // The 24-hour summary counts both detections and the two windows sampled so far.
            String daily = plain(ai.dailySummary(24));
            assertTrue(daily.contains("Detections: 2 across 2 checks\nBy category: Movement 1, Combat 1\n")
                    && daily.contains("windows analysed: 2"), daily);

            // The assertion runs straight after quit without ticking, so the correlation must be
            // cleared while the quit itself is handled.
            h.host.quit("Alice");
            assertTrue(ai.correlation().detections(id).isEmpty(), "correlation ends with the session");
        } finally {
            // Shut down in reverse order of enabling, with the harness stopped last so the server
            // is still running while the engine and recorder disable.
            ai.disable();
            rec.disable();
            h.stop();
        }
    }

    @Test
    void aDisabledLayerRecordsNothingAndSaysSo() throws Exception {
        // The engine is still enabled and installed here, so the config flag alone, not a missing
        // engine, is what keeps detections out.
        Harness h = Harness.start(dir, Map.of("ai.enabled", false));
        try {
            AiEngine ai = new AiEngine(h.plugin);
            ai.enable();
            install(h.plugin, "ai", ai);
            Player alice = h.join("Alice");
            h.plugin.suspicion().violation("speed-a", 1.0, alice, "moved 9.1 b/s", 1.0);
            assertTrue(ai.correlation().detections(alice.getUniqueId()).isEmpty());
            assertEquals("The intelligence layer is disabled in config (ai.enabled).", ai.investigate(alice).conclusion);
        } finally {
            h.stop();
        }
    }
}
