/*
 * Drives players' suspicion past configured thresholds and checks which punishment follows, using
 * a listener that records each punishment event. screen reads kick screens back from the host's
 * console output. status polls the record store, whose writes arrive asynchronously. The first
 * test also restarts the harness on the same folder to show that a ban, its appeal code and its
 * history survive, and that unban lifts the ban.
 */
package dev.sentinel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.api.event.SentinelPunishmentEvent;
import dev.sentinel.api.event.SentinelPunishmentEvent.Action;
import dev.sentinel.store.RecordStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.standin.HostOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Suspicion thresholds → kick / tempban / ban, the ban's safeguards, the ban screen and unban (FREE mode). */
class PunishmentTest {

    @TempDir Path dir;

    public static final class Seen implements Listener {
        final List<SentinelPunishmentEvent> events = new ArrayList<>();
        @EventHandler public void on(SentinelPunishmentEvent e) { events.add(e); }
        /**
         * Action of the most recent punishment event; throws if none has fired.
         */
        Action last() { return events.get(events.size() - 1).getAction(); }
    }

    static Seen watch(Harness h) {
        Seen s = new Seen();
        Bukkit.getPluginManager().registerEvents(s, h.plugin);
        return s;
    }

    /** The last kick screen printed for {@code name}. */
    static String screen(String name) {
        List<String> out = HostOutput.lines();
        for (int i = out.size() - 1; i >= 0; i--) {
            // Scans from the end so the newest kick wins. The prefix is '[kick ' (6 chars) + name
            // + '] ' (2 chars), so for Bob the text starts at 8 + 3 = 11.
            if (out.get(i).startsWith("[kick " + name + "] ")) return out.get(i).substring(8 + name.length());
        }
        return null;
    }

    static String status(Harness h, String name, String expected) throws InterruptedException {
        RecordStore.Record r = null;
        // Polls every 10 ms, up to 200 tries, until the status matches. It returns whatever was
        // last read, so a mismatch shows the actual status, and returns null only if no record was
        // found.
        for (int i = 0; i < 200 && (r == null || !expected.equals(r.status)); i++, Thread.sleep(10)) r = h.plugin.records().lookupByName(name);
        return r == null ? null : r.status;
    }

    @Test
    void aBanNeedsASecondOpinionAndAPriorPunishmentAndItsScreenTurnsThePlayerAway() throws Exception {
        Harness h = Harness.start(dir);
        UUID bobId;
        String code;
        try {
            Seen seen = watch(h);
            Player mod = h.host.join("Mod", "10.0.0.9", "vanilla");
            h.host.op("Mod");
            Player alice = h.join("Alice"), carol = h.join("Carol"), bob = h.join("Bob");
            bobId = bob.getUniqueId();

            // Suspicion 10.0 × 19 = 190 reaches the ban threshold, but with a single signal family
            // the ban is held back to a tempban, and both staff and evidence note it.
            h.plugin.suspicion().violation("speed-a", 10.0, alice, "fast", 19); // 190, one signal family
            h.host.tick(1);
            assertEquals(Action.TEMPBAN, seen.last());
            assertTrue(mod.receivedMessages().stream().anyMatch(m -> m.contains("Alice reached the ban threshold but lacked a second opinion")));
            assertTrue(h.plugin.evidence().tail(alice.getUniqueId(), 5).stream().anyMatch(l -> l.contains("\"held-back-ban\":true")));

            // A VL of 200 counts as a second opinion, yet with no earlier punishment the result is
            // still a tempban.
            h.plugin.suspicion().violation("reach-a", 1.0, carol, "far", 200); // corroborated by its VL, no prior punishment
            h.host.tick(1);
            assertEquals(Action.TEMPBAN, seen.last());
            // Time left reads 23 hours 59 minutes because part of the 24 hours has already passed
            // when the screen is built.
            assertTrue(screen("Carol").startsWith("You are temporarily banned for cheating.\n\nReason: Hacking (24h)\nTime left: 23 hours 59 minutes"));

            // A recorded kick gives Bob the prior punishment a ban needs.
            h.plugin.bans().incrementHistory(bobId, "kick");
            h.plugin.suspicion().violation("reach-a", 1.0, bob, "far", 1);
            h.plugin.suspicion().violation("speed-a", 200.0, bob, "fast", 1);  // two families within the window
            h.host.tick(1);
            assertEquals(Action.BAN, seen.last());
            // The three events are the first two tempbans and this ban.
            assertEquals(3, seen.events.size());
            String s = screen("Bob");
            assertTrue(s.matches("You have been permanently banned for cheating\\.\n\nReason: Hacking\nTime left: Permanent\n"
                    + "Appeal code: [A-Z2-9]{8} at ban-appeals\\.example"), s);
            // (?s) lets .* span the screen's line breaks, leaving only the eight-character code.
            code = s.replaceAll("(?s).*Appeal code: (\\w+) at.*", "$1");
            assertTrue(mod.receivedMessages().contains("Bob was banned — appeal code " + code));
            assertEquals("banned", status(h, "Bob", "banned"));
        } finally {
            h.stop();
        }

        // punishments.yml keeps the ban across a restart; the pre-login screen shows the same code
        h = Harness.start(dir);
        try {
            assertNull(h.join("Bob"));
            // After the restart, the pre-login screen shows the same code, which shows the code
            // was stored.
            assertTrue(screen("Bob").endsWith("Appeal code: " + code + " at ban-appeals.example"));
            // The lookup accepts the code in lower case.
            assertTrue(h.plugin.bans().findByAppealCode(code.toLowerCase()).startsWith("Bob (" + bobId + ") — Hacking"));
            assertEquals(1, h.plugin.bans().history(bobId, "ban"));
            h.host.console("ac unban Bob");                // offline: found through the record store
            // Runs the pending async work, then one tick lets the unban take effect before the
            // join.
            h.host.drainAsync();
            h.host.tick(1);
            assertNotNull(h.join("Bob"));
            assertEquals("unbanned", status(h, "Bob", "unbanned"));
            assertEquals(1, h.plugin.bans().history(bobId, "ban"), "history outlives the ban");
        } finally {
            h.stop();
        }
    }

    @Test
    void kicksCountAndPriorPunishmentsRaiseTheNextPunishment() throws Exception {
        Harness h = Harness.start(dir);
        try {
            Seen seen = watch(h);
            Player frank = h.join("Frank");
            h.plugin.suspicion().violation("speed-a", 1.0, frank, "x", 60);
            // The second flag arrives while the first punishment is still pending, so only one
            // KICK event fires.
            h.plugin.suspicion().violation("speed-a", 1.0, frank, "x", 60);   // one pending punishment at a time
            h.host.tick(1);
            assertEquals(List.of(Action.KICK), seen.events.stream().map(SentinelPunishmentEvent::getAction).toList());
            assertEquals("You were kicked for suspicious activity.\nProtected by Sentinel", screen("Frank"));
            assertEquals("kicked", status(h, "Frank", "kicked"));

            Player dave = h.join("Dave");
            h.plugin.bans().incrementHistory(dave.getUniqueId(), "kick");
            h.plugin.bans().incrementHistory(dave.getUniqueId(), "kick");     // punishments.tempban-after-kicks: 2
            // A VL of 60 alone leads to a kick here, but two earlier kicks raise it to a tempban.
            h.plugin.suspicion().violation("speed-a", 1.0, dave, "x", 60);
            h.host.tick(1);
            assertEquals(Action.TEMPBAN, seen.last());
            // A 24-hour tempban set moments ago has between 23 and 24 hours left.
            long expires = seen.events.get(1).getExpiresAtEpochMillis() - System.currentTimeMillis();
            assertTrue(expires > 23 * 3_600_000L && expires <= 24 * 3_600_000L);

            Player eve = h.join("Eve");
            h.plugin.bans().incrementHistory(eve.getUniqueId(), "tempban");  // punishments.ban-after-tempbans: 1
            // Likewise, one earlier tempban turns this kick-level flag into a ban.
            h.plugin.suspicion().violation("reach-a", 1.0, eve, "far", 60);
            h.host.tick(1);
            assertEquals(Action.BAN, seen.last());
            assertTrue(h.plugin.bans().isBanned(eve.getUniqueId()));
        } finally {
            h.stop();
        }
    }
}
