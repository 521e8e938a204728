/*
 * Exercises a ClientProbe built after a PacketEngine, injecting client packets through PacketHost
 * and stepping the clock in ticks. The online-mode test kicks a player who sends no chat session
 * update within the 1-second timeout, unless one of the player's channels is exempt. In that test,
 * unsigned chat kicks the sender after the configured delay. The sign-probe tests send a
 * translation key in a sign editor and kick a player whose answer matches the mod's text. They
 * also alert staff about players who never answer, and check that a re-probe's answer still counts
 * after the first sweep's time has run out.
 */
package dev.sentinel.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.fingerprint.ClientProbe;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType.Play.Client;
import dev.sentinel.libs.packetevents.standin.PacketHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licensed: the probe activateRuntime builds after the packet engine. */
class ClientProbeTest {

    @TempDir Path dir;
    ClientProbe probe;

    /**
     * Copies cfg into a mutable map so the shared timeout and fingerprint delay can be added. It
     * enables the engine before the probe, matching that build order, and keeps the probe in a
     * field for probeNow.
     */
    private Harness start(Map<String, Object> cfg) {
        Map<String, Object> all = new HashMap<>(cfg);
        all.put("client-probe.nochatreports.timeout-seconds", 1);
        all.put("fingerprint.check-delay-ticks", 10);   // before the probe, as with the defaults
        Harness h = Harness.start(dir, all);
        new PacketEngine(h.plugin).enable();
        probe = new ClientProbe(h.plugin);
        probe.enable();
        return h;
    }

    @Test
    void onlineModeFlagsClientsWithoutChatSigning() throws Exception {
        // Written into the test's data directory before start, so the probe runs in online mode,
        // which the chat-session check requires.
        Files.writeString(dir.resolve("server.properties"), "online-mode=true\n");
        Harness h = start(Map.of("client-probe.unsigned-chat.kick-delay-seconds", 1,
                "client-probe.nochatreports.exempt-channels", List.of("voicechat")));
        try {
            Player alice = h.join("Alice");
            Player bob = h.join("Bob");
            Player carol = h.host.join("Carol", "127.0.0.1", "fabric", "voicechat:main");
            PacketHost.receive(bob, Client.CHAT_SESSION_UPDATE);
            // At 20 ticks per second, 21 ticks passes the 1-second nochatreports timeout.
            h.host.tick(21);
            assertFalse(alice.isOnline(), "no chat session within the timeout");
            // Bob sent a session update, and Carol registers voicechat:main, which falls under the
            // exempt voicechat channel.
            assertTrue(bob.isOnline() && carol.isOnline(), "signed session / exempt channel");

            // A chat message with a signature keeps Bob online.
            PacketHost.receive(bob, Client.CHAT_MESSAGE, "signature", new byte[]{1, 2, 3});
            h.host.tick(21);
            assertTrue(bob.isOnline());
            PacketHost.receive(bob, Client.CHAT_MESSAGE);
            h.host.tick(19);
            assertTrue(bob.isOnline(), "kick-delay-seconds");
            h.host.tick(2);
            assertFalse(bob.isOnline(), "unsigned chat");
            assertTrue(h.plugin.evidence().tail(bob.getUniqueId(), 5).stream().anyMatch(l -> l.contains("unsigned chat")));
        } finally {
            h.stop();
        }
    }

    @Test
    void signProbeFlagsAResolvedKeyAndAlertsWhenNoDialogIsAnswered() {
        Harness h = start(Map.of("client-probe.sign-probe.enabled", true,
                "client-probe.sign-probe.keys", List.of(Map.of("translation", "key.meteor.open", "mod", "Meteor", "match", "meteor,gui"))));
        try {
            Player staff = h.join("Staff");
            h.host.op("Staff");
            Player carol = h.join("Carol");
            Player dave = h.join("Dave");
            h.host.tick(41);
            // The probe reaches Carol as block entity data followed by an open sign editor, in
            // that order, with no other packets.
            assertEquals(List.of(PacketType.Play.Server.BLOCK_ENTITY_DATA, PacketType.Play.Server.OPEN_SIGN_EDITOR),
                    PacketHost.sent(carol).stream().map(w -> w.getPacketType()).toList());
            assertTrue(PacketHost.sent(carol).get(0).toString().contains("{translate:\"key.meteor.open\"}"));
            // Carol's answer "Meteor GUI" contains the configured match words meteor and gui, so
            // she is kicked. Dave echoes the raw key, which counts as untranslated.
            PacketHost.receive(carol, Client.UPDATE_SIGN, "lines", new String[]{"Meteor GUI"});
            PacketHost.receive(dave, Client.UPDATE_SIGN, "lines", new String[]{"key.meteor.open"});
            h.host.tick(12);
            assertFalse(carol.isOnline(), "the client translated the mod's key");
            // No server.properties is written in this test, so the server is in offline mode and
            // the chat-session probe does not kick anyone.
            assertTrue(staff.isOnline() && dave.isOnline(), "offline mode: no chat-session probe");

            // Staff never answered a sign dialog and is reported as timed out. Dave answered, so
            // he is not reported.
            h.host.tick(100);
            List<String> told = staff.receivedMessages();
            assertTrue(told.contains("[client-probe] Staff timed out on all 1 sign probes — possible anti-detection mod "
                    + "(ModDetectionPreventer / Meteor anti-detection)"), told.toString());
            assertFalse(told.stream().anyMatch(m -> m.contains("Dave timed out")));
        } finally {
            h.stop();
        }
    }

    @Test
    void aReprobeMidSweepIsNotEndedByTheEarlierSweepsTimeout() {
        Harness h = start(Map.of("client-probe.sign-probe.enabled", true,
                "client-probe.sign-probe.keys", List.of(Map.of("translation", "key.meteor.open", "mod", "Meteor", "match", "meteor"))));
        try {
            Player carol = h.join("Carol");
            h.host.tick(91);
            // A re-probe started later in the sweep. Its answer 70 ticks later must still be
            // judged rather than dropped when the earlier sweep times out.
            assertTrue(probe.probeNow(carol));
            h.host.tick(70);
            PacketHost.receive(carol, Client.UPDATE_SIGN, "lines", new String[]{"Meteor"});
            h.host.tick(12);
            assertFalse(carol.isOnline(), "the answer to the new dialog counts");
        } finally {
            h.stop();
        }
    }
}
