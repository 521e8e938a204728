/*
 * Covers staff tools around a suspect. Freezing blocks movement but not head turns, and staff are
 * told when a frozen player logs out. A notice is raised when a new account shares a masked
 * address with a tempbanned one, and stored records can be exported to CSV. Each test starts its
 * own harness with an opped staff account to receive notices.
 */
package dev.sentinel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.command.SentinelCommand;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Freeze, the alt notice for a banned account's alt, and the record export (FREE mode; freeze and export are Pro commands). */
class StaffWatchTest {

    @TempDir Path dir;

    @Test
    void frozenPlayersMayOnlyTurnTheirHeadAndLoggingOutAlertsStaff() {
        Harness h = Harness.start(dir);
        try {
            Player mod = h.host.join("Mod", "10.0.0.9", "vanilla");
            h.host.op("Mod");
            Player p = h.join("Suspect");
            assertTrue(h.plugin.freeze().toggle(p));
            assertTrue(p.receivedMessages().contains("You have been frozen by staff. Do not log out."));
            Location from = p.getLocation().clone();
            // A sideways step of 0.3 blocks and a pure yaw change from the same spot tell walking
            // apart from looking.
            PlayerMoveEvent walk = new PlayerMoveEvent(p, from, from.clone().add(0.3, 0, 0));
            Location turned = from.clone();
            turned.setYaw(90);
            PlayerMoveEvent turn = new PlayerMoveEvent(p, from, turned);
            Bukkit.getPluginManager().callEvent(walk);
            Bukkit.getPluginManager().callEvent(turn);
            // The frozen walk is sent back to its start, while the head turn keeps its new yaw.
            assertEquals(from, walk.getTo());
            assertEquals(90f, turn.getTo().getYaw());
            assertFalse(h.plugin.freeze().toggle(p), "unfrozen");
            // Frozen again so the logout below happens while frozen.
            h.plugin.freeze().toggle(p);
            h.host.as("Mod", "ac alerts");                       // opted out, still told
            h.host.quit("Suspect");
            assertTrue(mod.receivedMessages().contains("Suspect logged out while frozen!"));
        } finally {
            h.stop();
        }
    }

    @Test
    void anAltOfABannedAccountIsMarkedAndRecordsExportToCsv() throws Exception {
        // With hashing off, stored address keys are masked rather than hashed, so they can be
        // compared as text.
        Harness h = Harness.start(dir, Map.of("alts.hash-ips", false));
        try {
            Player mod = h.host.join("Mod", "10.0.0.9", "vanilla");
            h.host.op("Mod");
            Player main = h.host.join("Main", "203.0.113.7", "fabric");
            // Sixty ticks let the join-time client check run, so the brand is stored for the
            // export row.
            h.host.tick(60);                                                   // brand recorded
            h.plugin.suspicion().violation("reach-a", 1.0, main, "far", 200);  // tempban
            h.host.tick(1);
            assertEquals("tempbanned", PunishmentTest.status(h, "Main", "tempbanned")); // written before Alt comes
            h.host.join("Alt", "203.0.113.99", "vanilla");
            h.host.tick(1);
            // The newcomer differs from the banned account only in the masked last part of the
            // address, which is enough for the alt notice.
            assertTrue(mod.receivedMessages().stream().anyMatch(m -> m.startsWith(
                    "⚠ ALT of a banned account? Alt shares an IP with Main (BANNED account) (last seen")));
            assertEquals(List.of("203.0.113.x"), h.plugin.records().ipKeysForUuid(main.getUniqueId()), "masked, not hashed");

            // export is not public, so it is reached through reflection and run as the console.
            Method export = SentinelCommand.class.getDeclaredMethod("export", CommandSender.class);
            export.setAccessible(true);
            export.invoke(new SentinelCommand(h.plugin), h.host.server().getConsoleSender());
            // Runs the queued async work and one tick so the export file exists before the folder
            // is listed.
            h.host.drainAsync();
            h.host.tick(1);
            try (var files = Files.list(dir.resolve("plugins/Sentinel/exports"))) {
                List<String> rows = Files.readAllLines(files.findFirst().orElseThrow());
                assertEquals("name,uuid,status,ban_code,alerts,peak_suspicion,brand,ip,first_seen,last_seen", rows.get(0));
                String row = rows.stream().filter(r -> r.startsWith("Main,")).findFirst().orElseThrow();
                // The exported row carries the full address and the peak suspicion of 200.0 from
                // the single flag.
                assertTrue(row.matches("Main," + main.getUniqueId() + ",tempbanned,[A-Z2-9]{8},1,200\\.0,fabric,203\\.0\\.113\\.7,\\d+,\\d+"), row);
            }
        } finally {
            h.stop();
        }
    }
}
