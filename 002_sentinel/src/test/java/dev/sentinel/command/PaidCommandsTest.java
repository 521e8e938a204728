/*
 * Exercises the jobs behind the paid subcommands by calling the plugin's services directly. These
 * cover ban lookup by appeal code and a full player reset, record store lookups, replay storage
 * and the daily summary, the AI engine's views, and the client probe. Each test starts a harness
 * with Alice as op and Bob as a plain player, then waits until Bob's record is in the store. Later
 * steps poll with h.await in the same way instead of asserting right after a write, because record
 * writes land asynchronously.
 */
package dev.sentinel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.ai.AiAssistant;
import dev.sentinel.ai.AiEngine;
import dev.sentinel.fingerprint.ClientProbe;
import dev.sentinel.libs.packetevents.standin.PacketHost;
import dev.sentinel.packet.PacketEngine;
import dev.sentinel.store.RecordStore;
import dev.sentinel.util.JsonParse;
import dev.sentinel.util.Msg;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Pro/Ultimate subcommands' jobs behind the gate: each through the class the subcommand runs on, with the
 * licensed parts built as activateRuntime builds them (the command itself refuses in FREE mode, see
 * SentinelCommandTest). blocklog/rollback run in BlockLoggerTest, containerlog in ContainerLoggerTest.
 */
class PaidCommandsTest {

    @TempDir Path dir;
    private Harness h;
    private Player bob;
    private UUID bobId;

    @BeforeEach
    void start() throws Exception {
        h = Harness.start(dir);
        h.join("Alice");
        h.host.op("Alice");
        bob = h.host.join("Bob", "203.0.113.9", "vanilla");
        bobId = bob.getUniqueId();
        // Without this wait the first lookup in a test could find no record yet.
        h.await(() -> h.plugin.records().lookupByName("Bob") != null);
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    /** What a MiniMessage line shows in chat; an unmatched closing tag would show up as text. */
    private static String shown(String miniMessage) {
        String plain = PlainTextComponentSerializer.plainText().serialize(Msg.mm(miniMessage));
        // Any closing tag such as </red> still present in the plain text means it was unmatched,
        // so the test fails instead of letting it reach chat.
        assertFalse(java.util.regex.Pattern.compile("</[a-z_]+>").matcher(plain).find(), "tag shown as text: " + plain);
        return plain;
    }

    @Test
    void appealFindsTheBanAndResetClearsThePlayer() throws Exception {
        // appeal <code>: the code on the ban screen finds the ban
        h.plugin.punishments().tempban(bob, "Cheating (reach-a)");
        // The tempban takes Bob offline and stores a ban code asynchronously, so both conditions
        // are polled together.
        h.await(() -> !bob.isOnline() && h.plugin.records().lookupByName("Bob").banCode != null);
        String code = h.plugin.records().lookupByName("Bob").banCode;
        assertEquals(1, h.plugin.bans().history(bobId, "tempban"));
        // The code is lowercased to show the lookup ignores case. The answer starts with the name,
        // UUID in brackets and reason.
        assertTrue(h.plugin.bans().findByAppealCode(code.toLowerCase()).startsWith("Bob (" + bobId + ") — Cheating (reach-a)"));

        // reset <player> (offline): what the subcommand clears, after which Bob joins clean
        h.plugin.playerData().reset(bobId);
        h.plugin.evidence().clear(bobId);
        h.plugin.bans().clearPlayer(bobId);
        h.plugin.records().deletePlayer(bobId);
        h.await(() -> h.plugin.records().lookupByName("Bob") == null);
        assertTrue(h.plugin.evidence().tail(bobId, 10).isEmpty());
        assertEquals(0, h.plugin.bans().history(bobId, "tempban"));
        // Once ban history is cleared, the old appeal code no longer resolves to anything.
        assertNull(h.plugin.bans().findByAppealCode(code));
        // join returns a non-null player now that the ban is gone.
        assertNotNull(h.host.join("Bob", "203.0.113.9", "vanilla"));
        assertEquals(1, h.plugin.bans().history(bobId, "fast-reconnect")); // history's "fast rejoins"
    }

    @Test
    void lookupReplayAndDailyReportReadTheRecordStore() throws Exception {
        RecordStore store = h.plugin.records();
        h.host.tick(h.plugin.getConfig().getInt("fingerprint.check-delay-ticks") + 1); // the brand is recorded
        h.plugin.punishments().tempban(bob, "Cheating (speed-a)");
        // Name lookups ignore case: 'bob' here and 'BOB' below both find Bob's record.
        h.await(() -> "tempbanned".equals(store.lookupByName("bob").status));
        RecordStore.Record r = store.lookupByName("BOB");
        assertEquals(bobId.toString(), r.uuid);
        assertEquals("vanilla", r.brand);
        assertNotNull(r.banCode);

        // replay <player> / replay view <player> <n>: newest first, numbered oldest = #1
        store.saveReplay(bobId, "Bob", "reach-a", "first", 3, "[{\"tick\":1}]", 15);
        h.await(() -> store.recentReplays(bobId, 15).size() == 1);
        store.saveReplay(bobId, "Bob", "speed-a", "second", 4, "[]", 15);
        h.await(() -> store.recentReplays(bobId, 15).size() == 2);
        List<RecordStore.ReplayMeta> clips = store.recentReplays(bobId, 15);
        // seq numbers the clips oldest first, so the first clip is #1. recentReplays lists newest
        // first, so the order reads 2, 1 and index 1 holds the first clip's frame data.
        assertEquals(List.of(2, 1), clips.stream().map(m -> m.seq).toList());
        assertEquals("[{\"tick\":1}]", store.getReplay(clips.get(1).id).data);

        // The summary covers the last hour: one tempban, with speed-a as top reason, and two
        // active players, Alice and Bob.
        RecordStore.DailySummary sum = store.dailySummary(System.currentTimeMillis() - 3_600_000L); // dailyreport 1
        assertEquals(1, sum.tempbans);
        assertTrue(sum.topReason.startsWith("Cheating (speed-a)"), sum.topReason);
        assertEquals(2, sum.playersActive);
    }

    @Test
    void aiOverviewReportExportAskAndInvestigate() {
        // The engine is built and enabled by hand here, and disabled again at the end of the test.
        AiEngine ai = new AiEngine(h.plugin);
        ai.enable();
        h.flag(bob, "reach-a", 3);
        List<String> lines = new ArrayList<>();
        // overview yields one entry per tracked player, and the keys are sorted before comparing
        // because no order is asserted.
        var overview = ai.overview();
        assertEquals(List.of("Alice", "Bob"), overview.stream().map(Map.Entry::getKey).sorted().toList());
        lines.addAll(ai.dailySummary(24));
        lines.addAll(AiAssistant.answer(h.plugin, ai, "who is most suspicious"));
        List<String> lag = AiAssistant.answer(h.plugin, ai, "did lag cause detections");
        // Index 1 is the second line of the answer; once rendered as plain text it must begin with
        // 'Unlikely.'.
        assertTrue(shown(lag.get(1)).startsWith("Unlikely."), lag.toString());
        List<String> report = ai.investigate(bob).render();
        assertTrue(shown(String.join("\n", report)).contains("Investigation: Bob"));
        lines.addAll(report);
        // Every collected line goes through shown, so none may leak a closing tag.
        lines.forEach(PaidCommandsTest::shown);

        Map<String, Object> json = JsonParse.object(ai.exportJson());
        // The JSON export carries a players array holding both tracked players.
        assertEquals(2, ((List<?>) json.get("players")).size());
        ai.disable();
    }

    @Test
    void probeRunsOnlyWithSignProbeKeys() {
        new PacketEngine(h.plugin).enable();
        ClientProbe probe = new ClientProbe(h.plugin);
        probe.enable();
        // With no sign-probe keys configured, probeNow refuses and returns false.
        assertFalse(probe.probeNow(bob));
        h.plugin.getConfig().set("client-probe.sign-probe.keys",
                List.of(Map.of("translation", "key.meteor-client.open-gui", "mod", "Meteor", "match", "right shift")));
        // Counting packets already sent to Bob lets the next assertion prove the probe added at
        // least one.
        int sent = PacketHost.sent(bob).size();
        assertTrue(probe.probeNow(bob));
        assertTrue(PacketHost.sent(bob).size() > sent, "no sign editor sent");
    }
}
