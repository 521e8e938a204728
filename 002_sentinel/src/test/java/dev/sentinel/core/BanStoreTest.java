/*
 * Checks that a tempban whose expiry has passed is lifted at the next login. A flag pushes the
 * player into a tempban and a rejoin is refused. The ban is then rewritten with an expiry one
 * millisecond in the past, after which the join succeeds and the stored record goes back to ok.
 */
package dev.sentinel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.sentinel.Harness;

import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BanStoreTest {

    @TempDir Path dir;

    @Test
    void anExpiredTempbanLetsThePlayerInAndClearsTheRecord() throws Exception {
        Harness h = Harness.start(dir);
        try {
            Player p = h.join("Steve");
            UUID id = p.getUniqueId();
            h.plugin.suspicion().violation("speed-a", 1.0, p, "x", 120); // past tempban (110), short of ban
            // Two ticks give the queued punishment time to run before its history count is read.
            h.host.tick(2);
            assertEquals(1, h.plugin.bans().history(id, "tempban"));
            assertEquals("tempbanned", PunishmentTest.status(h, "Steve", "tempbanned"));
            // join returns null when the login is refused.
            assertNull(h.join("Steve"), "still banned");

            // The tempban runs out: the next login lets the player in and the record follows.
            h.plugin.bans().recordBan(id, "Steve", "x", "CODE", System.currentTimeMillis() - 1);
            assertNotNull(h.join("Steve"));
            h.host.tick(1);
            assertEquals("ok", PunishmentTest.status(h, "Steve", "ok"));
        } finally {
            h.stop();
        }
    }
}
