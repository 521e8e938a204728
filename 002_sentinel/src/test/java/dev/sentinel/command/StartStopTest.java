/*
 * Starts and stops the plugin through the harness and checks what it leaves behind. This covers
 * startup log lines, crash logs moved aside, the reminder to ops, and the SQLite record store with
 * its retention purge. The db, count and update helpers open the store file directly over JDBC, so
 * tests can seed rows before a start and read them after a stop. count returns -1 when the query
 * yields no row. One test starts the bare host without the harness to show that a first start uses
 * the shipped config file.
 */
package dev.sentinel.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.standin.HostOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable in FREE mode (banner, crash-log sweep, record store and its retention purge, reminder) and a clean disable. */
class StartStopTest {

    @TempDir Path dir;

    private Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Sentinel/sentinel.db"));
    }

    private static long count(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }

    private static void update(Connection c, String sql, long... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so value i binds to placeholder i + 1.
            for (int i = 0; i < values.length; i++) ps.setLong(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    @Test
    void startsInFreeModeRemindsOpsAndStopsCleanly() throws Exception {
        // A JVM crash log left in the server directory before start should be moved into
        // crash-reports/.
        Files.writeString(dir.resolve("hs_err_pid4242.log"), "# A fatal error has been detected");
        HostOutput.clear();
        Harness h = Harness.start(dir);
        Player alice, bob;
        try {
            List<String> log = HostOutput.lines();
            assertTrue(log.contains("[Sentinel] Moved 1 JVM crash log(s) into crash-reports/"), log.toString());
            assertTrue(Files.exists(dir.resolve("crash-reports/hs_err_pid4242.log")));
            assertFalse(Files.exists(dir.resolve("hs_err_pid4242.log")));
            assertTrue(log.containsAll(List.of(
                    "[Sentinel] Sentinel 2.4.0 running in FREE mode — 10 basic checks active.",
                    "[Sentinel] Upgrade to Pro or Ultimate for the full check set, anti-ESP, dashboard & more:",
                    "[Sentinel]   /sentinel activate <YOUR-KEY>")), log.toString());
            assertTrue(h.plugin.isRuntimeActive() && h.plugin.records() != null);

            alice = h.join("Alice");
            h.host.op("Alice");
            bob = h.host.join("Bob", "203.0.113.9", "vanilla");
            String reminder = "[Sentinel] Free mode — 10 checks. Upgrade: /sentinel activate <key>";
            // The reminder is due every 12,000 ticks: none at 11,999, one at 12,000 and a second
            // at 24,000. Only ops like Alice receive it.
            h.host.tick(11_999);
            assertFalse(alice.receivedMessages().contains(reminder));
            h.host.tick(1);
            assertTrue(alice.receivedMessages().contains(reminder));
            assertFalse(bob.receivedMessages().contains(reminder));
            h.host.tick(12_000);
            assertEquals(2, alice.receivedMessages().stream().filter(reminder::equals).count());
        } finally {
            // Output is cleared before stop so the checks below see only shutdown lines.
            HostOutput.clear();
            h.stop();
        }
        assertTrue(HostOutput.lines().contains("[Sentinel] Disabling Sentinel v2.4.0"));
        assertTrue(HostOutput.lines().stream().noneMatch(l -> l.startsWith("[SEVERE]") || l.contains("Exception")),
                HostOutput.lines().toString());
        assertTrue(Files.exists(dir.resolve("plugins/Sentinel/punishments.yml")));
        try (Connection c = db()) { // queued writes were drained before the store closed
            assertEquals(2, count(c, "SELECT COUNT(*) FROM players WHERE name IN ('Alice','Bob')"));
        }
    }

    @Test
    void aFirstStartReadsTheShippedConfigFile() {
        org.bukkit.standin.Host host = org.bukkit.standin.Host.start(dir); // no config.yml yet
        try {
            host.enable(host.load(dev.sentinel.Sentinel.class));
            Player p = host.join("Jeb", "127.0.0.1", "vanilla");
            // Three identical chat lines trigger the repeat warning taken from the shipped
            // defaults.
            for (int i = 0; i < 3; i++) host.chat("Jeb", "hi");
            assertTrue(p.receivedMessages().contains("Please don't repeat the same message."), p.receivedMessages().toString());
        } finally {
            host.stop();
        }
    }

    @Test
    void aStoreThatCannotOpenLeavesThePluginRunningWithoutIt() throws Exception {
        // A directory sitting at the database file path makes the store fail to open.
        Files.createDirectories(dir.resolve("plugins/Sentinel/sentinel.db"));
        HostOutput.clear();
        Harness h = Harness.start(dir);
        try {
            assertTrue(HostOutput.lines().stream().anyMatch(l -> l.contains("Record store failed to open — DB features disabled")));
            assertTrue(h.plugin.records() == null && h.plugin.isRuntimeActive());
            HostOutput.clear();
            h.host.console("ac unban Steve");
            // Unban falls back to the record store for offline names, so with no store it replies
            // with this single line.
            assertEquals(List.of("Player not online and record store unavailable."), HostOutput.lines());
        } finally {
            h.stop();
        }
    }

    @Test
    void recordStoreRetentionPurgesOnlyWhatIsOldEnough() throws Exception {
        // One start and stop creates the database and its tables before rows are seeded.
        Harness.start(dir).stop();
        long now = System.currentTimeMillis(), day = 86_400_000L;
        try (Connection c = db()) {
            // Seeded ages are 100 days for one kick and the ban, and 1 day for the other kick.
            // Replay and block-log rows are 40 days and 1 day old, and the container-log row is 40
            // days old.
            update(c, "INSERT INTO punishments(uuid,name,type,reason,code,time,expires) VALUES"
                    + "('u1','Old','kick','r',NULL,?,0),('u1','Old','ban','r','C',?,0),('u2','New','kick','r',NULL,?,0)",
                    now - 100 * day, now - 100 * day, now - day);
            update(c, "INSERT INTO replays(uuid,name,check_id,detail,time,frames,data) VALUES"
                    + "('u1','Old','reach-a','d',?,1,'[]'),('u2','New','reach-a','d',?,1,'[]')", now - 40 * day, now - day);
            update(c, "INSERT INTO blocklog(time,uuid,name,action,world,x,y,z,block) VALUES"
                    + "(?,'u1','Old',1,'world',0,64,0,'stone'),(?,'u2','New',1,'world',1,64,0,'stone')", now - 40 * day, now - day);
            update(c, "INSERT INTO container_log(time,uuid,name,world,x,y,z,container,action,item,amount) VALUES"
                    + "(?,'u1','Old','world',0,64,0,'chest','take','diamond',1)", now - 40 * day);
        }
        HostOutput.clear();
        Harness h = Harness.start(dir);
        try {
            // Drains async tasks so the purge has run before the log is read.
            h.host.drainAsync();
            assertTrue(HostOutput.lines().stream().anyMatch(l -> l.contains("Replay retention: removed 1 clip(s) older than 30d (1 kept)")),
                    HostOutput.lines().toString());
        } finally {
            h.stop();
        }
        try (Connection c = db()) {
            // Only the 100-day kick is removed; the equally old ban stays, so two punishments
            // remain.
            assertEquals(0, count(c, "SELECT COUNT(*) FROM punishments WHERE name='Old' AND type='kick'"));
            assertEquals(2, count(c, "SELECT COUNT(*) FROM punishments"));
            // The 40-day replay, block-log and container rows are removed and the 1-day ones kept,
            // matching the 30-day limit named in the log.
            assertEquals(1, count(c, "SELECT COUNT(*) FROM replays"));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM blocklog"));
            assertEquals(0, count(c, "SELECT COUNT(*) FROM container_log"));
        }
    }
}
