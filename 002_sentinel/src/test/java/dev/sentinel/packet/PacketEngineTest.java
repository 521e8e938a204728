/*
 * Enables a PacketEngine with teleport grace set to 0 for three checks, then feeds client packets
 * for a joined player. Each send reports whether the packet was cancelled. Flags are read one tick
 * later, because they reach the suspicion pipeline on the main thread. The tests cover malformed
 * packets and their weights, timer and blink timing, and the aim analyzer's advisory alert. They
 * also cover capture of brand and channels into player data, and per-check switches, disabled
 * worlds, shadow mode and the flag cooldown.
 */
package dev.sentinel.packet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType.Play.Client;
import dev.sentinel.libs.packetevents.api.protocol.player.User;
import dev.sentinel.libs.packetevents.standin.PacketHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licensed: the engine activateRuntime builds, fed client packets through the PacketEvents stand-in. */
class PacketEngineTest {

    @TempDir Path dir;
    private Harness h;
    private PacketEngine engine;
    private Player alice;

    @BeforeEach
    void start() {
        // A grace of 0 lets these checks fire right after the join. The 1000 ms burst window is
        // the span the blink test's burst must fall inside.
        h = Harness.start(dir, Map.of("packet.blink-a.teleport-grace-ms", 0, "packet.blink-a.burst-window-ms", 1000,
                "packet.badpackets-d.teleport-grace-ms", 0, "packet.timer-b.teleport-grace-ms", 0));
        engine = new PacketEngine(h.plugin);
        engine.enable();
        alice = h.join("Alice");
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    /** Flags reach the pipeline on the main thread. */
    private long flags(String id) {
        // Runs one tick so queued flags are delivered, then reads the count, with 0 for a check
        // that never flagged.
        h.host.tick(1);
        return h.plugin.suspicion().flagCounts().getOrDefault(id, 0L);
    }

    private boolean send(Player p, Client type, Object... fields) {
        return PacketHost.receive(p, type, fields);
    }

    @Test
    void malformedPacketsAreCancelledAndFlaggedThroughThePipeline() {
        // A NaN pitch is cancelled and raises badpackets-a.
        assertTrue(send(alice, Client.PLAYER_ROTATION, "yaw", 0f, "pitch", Float.NaN), "cancelled");
        assertEquals(1, flags("badpackets-a"));
        // Slot 9 is cancelled and flagged, while slot 8 passes.
        assertTrue(send(alice, Client.HELD_ITEM_CHANGE, "slot", 9));
        assertFalse(send(alice, Client.HELD_ITEM_CHANGE, "slot", 8));
        assertEquals(1, flags("badpackets-c"));
        // Attacking one's own entity id is cancelled and raises badpackets-e.
        assertTrue(send(alice, Client.INTERACT_ENTITY, "entityId", alice.getEntityId(), "action", "ATTACK"));
        assertEquals(1, flags("badpackets-e"));
        // Attacking without a prior swing is flagged badpackets-b but still passes. Bob swings
        // first, so the count stays at 1.
        assertFalse(send(alice, Client.INTERACT_ENTITY, "entityId", 999, "action", "ATTACK"));
        assertEquals(1, flags("badpackets-b"), "attack without a swing");
        Player bob = h.join("Bob");
        send(bob, Client.ANIMATION);
        send(bob, Client.INTERACT_ENTITY, "entityId", 999, "action", "ATTACK");
        assertEquals(1, flags("badpackets-b"), "swung first");
        // Claiming to fly is flagged abilities-a but not cancelled.
        assertFalse(send(alice, Client.PLAYER_ABILITIES, "flying", true));
        assertEquals(1, flags("abilities-a"));
        // A 386-character sign line is cancelled and raises crash-protect.
        assertTrue(send(alice, Client.UPDATE_SIGN, "lines", new String[]{"x".repeat(386)}));
        assertEquals(1, flags("crash-protect"));
        assertFalse(send(alice, Client.PLAYER_POSITION, "x", 0.5, "y", 65.0, "z", 0.5));
        // A 30-block jump from the previous position is flagged once, and neither move is
        // cancelled.
        assertFalse(send(alice, Client.PLAYER_POSITION, "x", 30.5, "y", 65.0, "z", 0.5));
        assertEquals(1, flags("badpackets-d"), "a 30-block move; never cancelled");
        // Seven flags were raised on Alice, and their weights must add to 36.
        assertEquals(5 + 6 + 5 + 2 + 8 + 4 + 6, h.plugin.playerData().get(alice).suspicion, 1e-9, "weight each");
    }

    @Test
    void overSendingFlagsTimerAndASilenceThenBurstFlagsBlink() throws Exception {
        // Eight movement packets back to back exceed the allowed rate once.
        for (int i = 0; i < 8; i++) send(alice, Client.PLAYER_FLYING);
        assertEquals(1, flags("timer-b"));
        assertEquals(0, flags("blink-a"));
        // The 400 ms silence followed by a burst raises blink-a. Timer-b stays at 1 because the
        // quiet period offset the burst.
        Thread.sleep(400);
        for (int i = 0; i < 8; i++) send(alice, Client.PLAYER_FLYING);
        assertEquals(1, flags("blink-a"), "7 packets after a 400 ms silence");
        assertEquals(1, flags("timer-b"), "the silence banked credit");
    }

    @Test
    void aimAnalyzerAlertsStaffOnlyForRotationsWithoutMouseQuantisation() {
        Player staff = h.join("Staff");
        h.host.op("Staff");
        Player bob = h.join("Bob");
        // A fixed seed makes both yaw sequences repeatable. Alice's steps vary freely between 0.5
        // and 3.5 degrees, while Bob's are whole multiples of 0.15 degrees. Only Alice's pattern
        // should trigger the alert.
        Random r = new Random(3);
        float yawA = 0, yawB = 0;
        for (int i = 0; i < 40; i++) {
            send(alice, Client.PLAYER_ROTATION, "yaw", yawA += 0.5f + r.nextFloat() * 3, "pitch", 0f);
            send(bob, Client.PLAYER_ROTATION, "yaw", yawB += 0.15f * (1 + r.nextInt(20)), "pitch", 0f);
        }
        // Each player swings and then attacks, and one tick later staff messages are read for
        // [aim?] lines.
        for (Player p : List.of(alice, bob)) {
            send(p, Client.ANIMATION);
            send(p, Client.INTERACT_ENTITY, "entityId", 999, "action", "ATTACK");
        }
        h.host.tick(1);
        List<String> aim = staff.receivedMessages().stream().filter(m -> m.startsWith("[aim?]")).toList();
        assertEquals(1, aim.size(), aim.toString());
        assertTrue(aim.get(0).startsWith("[aim?] Alice rotation deltas lack mouse quantisation"), aim.get(0));
        // The alert is advisory only and adds no aim-analyzer flag count.
        assertFalse(h.plugin.suspicion().flagCounts().containsKey("aim-analyzer"), "advisory only");
    }

    @Test
    void brandAndChannelsOnTheWireReachTheFingerprint() {
        // The leading 6 is the VarInt length of the six-byte string that follows, which is
        // stripped before the brand is stored.
        send(alice, Client.PLUGIN_MESSAGE, "channel", "minecraft:brand", "data", new byte[]{6, 'f', 'a', 'b', 'r', 'i', 'c'});
        h.host.tick(1);
        assertEquals("fabric", h.plugin.playerData().get(alice).clientBrand, "VarInt-prefixed brand");

        // Registered in the configuration phase, before the player is on the server.
        UUID mallory = UUID.nameUUIDFromBytes("OfflinePlayer:Mallory".getBytes(StandardCharsets.UTF_8));
        PacketHost.receive(new User(mallory, 0), PacketType.Configuration.Client.PLUGIN_MESSAGE,
                Map.of("channel", "minecraft:register", "data", "meteor-client:main\0sodium:x"));
        Player m = h.join("Mallory");
        assertTrue(h.plugin.playerData().get(m).channels.contains("meteor-client:main"));
        // After 60 ticks, the fingerprint check has seen the meteor-client channel and kicked
        // Mallory.
        h.host.tick(60);
        assertFalse(m.isOnline(), "kicked by the fingerprint check");
    }

    @Test
    void switchesShadowWorldsAndTheFlagCooldown() {
        h.plugin.getConfig().set("packet.badpackets-a.enabled", false);
        h.plugin.getConfig().set("packet.badpackets-c.disabled-worlds", List.of("world"));
        h.plugin.getConfig().set("packet.badpackets-e.shadow", true);
        // Config changes reach the engine only through refreshConfigSnapshot, so this call must
        // follow the set calls.
        engine.refreshConfigSnapshot();
        // A pitch of 95 passes because badpackets-a is switched off.
        assertFalse(send(alice, Client.PLAYER_ROTATION, "yaw", 0f, "pitch", 95f), "check off: passes");
        // The out-of-range slot is still cancelled in a disabled world, but raises no badpackets-c
        // flag.
        assertTrue(send(alice, Client.HELD_ITEM_CHANGE, "slot", -1), "still cancelled in a disabled world");
        // Shadow mode still cancels the packet but counts the flag only in shadowFlagCounts.
        assertTrue(send(alice, Client.INTERACT_ENTITY, "entityId", alice.getEntityId(), "action", "ATTACK"));
        assertTrue(send(alice, Client.EDIT_BOOK, "pages", Collections.nCopies(101, "p")));
        assertTrue(send(alice, Client.CREATIVE_INVENTORY_ACTION), "not in creative");
        alice.setGameMode(GameMode.CREATIVE);
        assertFalse(send(alice, Client.CREATIVE_INVENTORY_ACTION));
        assertEquals(0, flags("badpackets-a") + flags("badpackets-c") + flags("badpackets-e"));
        assertEquals(1, h.plugin.suspicion().shadowFlagCounts().get("badpackets-e"));
        // Only one crash-protect flag is counted for the cancelled packets above, because the
        // second fell within the cooldown.
        assertEquals(1, flags("crash-protect"), "the second flag fell inside packet.flag-cooldown-ms");
        // Total suspicion after the switches, shadow mode and cooldown have filtered out the other
        // flags.
        assertEquals(4.0, h.plugin.playerData().get(alice).suspicion, 1e-9);
    }
}
