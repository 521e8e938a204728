/*
 * Runs the plugin against its SQLite file in the temporary folder and reads the tables back
 * through plain JDBC. One test plays a session, quits the player, waits for the asynchronous
 * writes and then checks the offline info and history commands; another steps ticks to fire the
 * decay, metrics snapshot and flush timers; the last points the plugin at an unreachable MySQL
 * server and expects empty lookups and a clean stop.
 */
package dev.sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQLite: players, violations, punishments and metric snapshots; offline lookups; decay and flush timers. */
class PersistenceTest {

    @TempDir Path dir;

    /**
     * Opens a new connection for each query and returns the first column of the first row as a
     * double, or -1 when the query returns no row.
     */
    double query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SentinelAI/data.db"));
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getDouble(1) : -1;
        }
    }

    @Test
    void sessionIsStoredAndLookedUpOffline() throws Exception {
        Harness h = Harness.start(dir);
        try {
            Player admin = h.join("Steve");
            h.host.op("Steve");
            Player bob = h.join("Bob");
            h.attack(bob, ChecksTest.mob(bob, 0, 6), 4);               // Reach
            h.attack(bob, ChecksTest.mob(bob, 0, -2), 4);              // KillAura (angle)
            h.host.console("sentinel punish Bob log");
            h.host.tick(1);
            double vl = h.profile(bob).getTotalVL();
            int flags = h.profile(bob).getTotalFlags();
            h.host.quit("Bob");
            // Saving on quit runs asynchronously, so the test polls until both the flag total and
            // the punishment row are written; a failing query, for example before the tables
            // exist, counts as not yet.
            assertTrue(h.await(() -> {
                try { return query("SELECT total_flags FROM players WHERE player_name='Bob'") == flags
                        && query("SELECT COUNT(*) FROM punishments") == 1; }
                catch (Exception e) { return false; }
            }));
            assertEquals(vl, query("SELECT total_vl FROM players WHERE player_name='Bob'"), 1e-9);
            assertEquals(2, query("SELECT COUNT(*) FROM violations WHERE player_name='Bob'"));
            assertEquals(1, query("SELECT COUNT(*) FROM punishments WHERE player_name='Bob' AND action='log'"));
            // The lowercase name still finds Bob's stored record.
            h.host.as("Steve", "sentinel info bob");
            assertTrue(h.awaitOut("Total Flags: " + flags));
            assertTrue(h.printed("[to Steve]   - Reach ×1 | peak VL 1.0"));
            h.host.as("Steve", "sentinel history Bob");
            assertTrue(h.awaitOut("KillAura VL:1.0"));
            h.host.as("Steve", "sentinel info Nobody");
            assertTrue(h.awaitOut("No records for Nobody"));
            h.host.as("Steve", "sentinel history Nobody");
            assertTrue(h.awaitOut("No records."));
            // Exactly one of Steve's messages carries the lowercase name as typed after "DB:", so
            // the info lookup answers once.
            assertEquals(1, admin.receivedMessages().stream().filter(m -> m.contains("DB: bob")).count());
        } finally {
            h.stop();
        }
    }

    @Test
    void decayFlushAndSnapshotRunOnTheirTimers() throws Exception {
        Harness h = Harness.start(dir);
        try {
            Player bob = h.join("Bob");
            h.attack(bob, ChecksTest.mob(bob, 0, 6), 4);
            // At 20 ticks per second, 600 ticks are 30 s; one decay turns Bob's Reach VL of 1.0
            // into 0.95.
            h.host.tick(600);                                          // 30 s: decay x0.95
            h.host.drainAsync();
            assertEquals(0.95, h.profile(bob).getVL("Reach"), 1e-9);
            h.host.tick(600);                                          // 60 s: metrics snapshot
            h.host.drainAsync();
            assertEquals(1, query("SELECT total_alerts FROM metrics_snapshots"));
            // After 1200 ticks, 4799 plus 1 more reach tick 6000, which is 5 minutes: the tenth
            // decay and the flush of online players fall on the same tick.
            h.host.tick(4799);
            h.host.drainAsync();
            h.host.tick(1);                                            // 5 min: flush of online players
            h.host.drainAsync();                                       // (the 10th decay runs alongside)
            double stored = query("SELECT total_vl FROM players WHERE player_name='Bob'");
            // Whichever of the two runs first decides the stored VL, so both 0.95 to the ninth and
            // to the tenth power are accepted.
            assertTrue(Math.abs(stored - Math.pow(0.95, 9)) < 1e-9 || Math.abs(stored - Math.pow(0.95, 10)) < 1e-9, "" + stored);
        } finally {
            h.stop();
        }
    }

    @Test
    void anUnreachableDatabaseLeavesLookupsEmptyAndStopClean() {
        // The MySQL port 1 on the loopback address is expected to refuse the connection, so every
        // database call fails.
        Harness h = Harness.start(dir, Map.of("database.type", "mysql", "database.host", "127.0.0.1", "database.port", 1));
        try {
            h.join("Bob");
            h.host.console("sentinel history Bob");
            assertTrue(h.awaitOut("No records."));
        } finally {
            h.stop();
        }
        // The clean-disable line is checked after stop to show the failed database does not break
        // shutdown.
        assertTrue(h.printed("SentinelAI disabled cleanly."));
    }
}
