package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alerts to staff, the adaptive threshold, every punishment action and prevention. */
class AlertsPunishmentsTest {

    @TempDir Path dir;

    static long count(Player p, String text) {
        return p.receivedMessages().stream().filter(m -> m.contains(text)).count();
    }

    static void reach(Harness h, Player p) {
        h.attack(p, ChecksTest.mob(p, 0, 6), 4);
    }

    static void badBook(Harness h, Player p) {
        ChecksTest.book(h, p, "T", List.of("bell\u0007"));              // control character: 0.95
    }

    @Test
    void alertsUseTheFormatHonourCooldownSilenceAndSilentMode() {
        Harness h = Harness.start(dir, Map.of("alerts.format", "{player}|{check}|{detail}|{vl}|{conf}"));
        try {
            Player staff = h.join("Steve");
            h.host.op("Steve");
            Player bob = h.join("Bob");
            reach(h, bob);
            reach(h, bob);                                             // within the 1.5 s cooldown
            assertTrue(staff.receivedMessages().stream().anyMatch(m -> m.matches("Bob\\|Reach\\|Reach\\[5\\.\\d\\db]\\|1\\.0\\|100%")));
            assertEquals(1, count(staff, "Bob|Reach|"));
            assertEquals(0, count(bob, "Bob|"));                       // no sentinelai.alerts
            assertTrue(h.printed("[ALERT] Bob|Reach|"));
            h.host.as("Steve", "sentinel alerts");
            assertTrue(count(staff, "Alerts OFF.") == 1);
            h.host.as("Steve", "sentinel reset Bob");                  // also clears the cooldown
            reach(h, bob);
            assertEquals(1, count(staff, "Bob|Reach|"));
            h.host.as("Steve", "sentinel alerts");
            h.plugin.getConfig().set("alerts.silent-mode", true);
            h.host.as("Steve", "sentinel reset Bob");
            reach(h, bob);
            assertEquals(1, count(staff, "Bob|Reach|"));
            assertEquals(3, h.out().stream().filter(l -> l.contains("[ALERT] Bob|Reach|")).count());
            h.host.console("sentinel status");                         // every alert sent is counted
            assertTrue(h.printed("Flags: " + h.out().stream().filter(l -> l.contains("[ALERT] ")).count()));
        } finally {
            h.stop();
        }
    }

    @Test
    void thresholdGrowsWithPingThenPunishesAndResetsTheVl() {
        Harness h = Harness.start(dir, Map.of("checks.bookexploit.threshold", 2.0, "checks.bookexploit.punishment", "log"));
        try {
            Player bob = h.join("Bob");
            for (int i = 0; i < 3; i++) badBook(h, bob);               // 0.95 each: 2.85 >= 2
            h.host.tick(1);
            assertTrue(h.printed("[SILENT] Bob | BookExploit | VL:2"));
            assertEquals(0, h.profile(bob).getVL("BookExploit"));
            Player carl = h.join("Carl");
            carl.setPing(350);
            h.move(carl, 0, 0, 0.1, true);                             // feeds the ping: +2.0 to the threshold
            for (int i = 0; i < 4; i++) badBook(h, carl);              // 3.8 < 4
            h.host.tick(1);
            assertFalse(h.printed("[SILENT] Carl"));
            badBook(h, carl);
            h.host.tick(1);
            assertTrue(h.printed("[SILENT] Carl | BookExploit | VL:4"));
        } finally {
            h.stop();
        }
    }

    @Test
    void everyPunishmentAction() {
        Harness h = Harness.start(dir, Map.of("punishments.tempban-command", "sentinel unblacklist tb-{player}-{vl}",
                "checks.signexploit.threshold", 0.5, "checks.signexploit.punishment", "sentinel unblacklist cmd-{player}-{check}"));
        try {
            Player staff = h.join("Steve");
            h.host.op("Steve");
            for (String name : new String[] {"W", "K", "B", "T", "L", "C", "S"}) h.join(name);
            Player s = Bukkit.getPlayerExact("S");
            s.moveTo(new Location(s.getWorld(), 5, 64, 5));
            for (String cmd : new String[] {"W warn", "K kick", "B ban", "T tempban", "L log", "S setback"})
                h.host.console("sentinel punish " + cmd);
            ChecksTest.sign(h, Bukkit.getPlayerExact("C"), "W".repeat(200));  // configured command as punishment
            h.host.tick(1);
            assertEquals(1, count(Bukkit.getPlayerExact("W"), "flagged you for suspicious behaviour. (KillAura)"));
            assertTrue(h.printed("[kick K] Kicked by SentinelAI"));
            assertTrue(Bukkit.getBanList(BanList.Type.NAME).isBanned("B"));
            assertTrue(h.printed("[kick B] Banned by SentinelAI. Check: KillAura"));
            assertNull(h.host.join("B"));
            assertTrue(h.printed("Removed tb-T-0 from blacklist."));
            assertTrue(h.printed("[SILENT] L | KillAura | VL:0"));
            assertTrue(h.printed("Removed cmd-C-SignExploit from blacklist."));
            assertEquals(0.5, s.getLocation().getX());                 // back at the world spawn
            assertTrue(h.profile(s).getLastTeleportTime() > 0);        // the teleport handler ran
            assertEquals(1, count(staff, "Punished K | KillAura | kick"));
            assertEquals(7, h.plugin.getMetricsManager().getTotalPunished());
            h.host.console("sentinel punish W warn");                  // 5 s cooldown per player and check
            h.host.tick(1);
            assertEquals(1, count(Bukkit.getPlayerExact("W"), "flagged you"));
        } finally {
            h.stop();
        }
    }

    @Test
    void preventionCancelsTheNextMoveAndSetsBack() {
        Harness h = Harness.start(dir);
        try {
            Player bob = h.join("Bob");
            h.move(bob, 0, 0, 0.2, true);
            Location ground = bob.getLocation();
            reach(h, bob);
            assertTrue(h.move(bob, 0, 0, 0.2, true));
            assertEquals(ground, bob.getLocation());
            assertFalse(h.move(bob, 0, 0, 0.2, true));                 // one prevention per flag
        } finally {
            h.stop();
        }
    }
}
