/*
 * Stores the plugin's player history, punishments, replay clips, IP-to-account links, block
 * changes and container transactions in one SQLite database. Call open() before anything else: it
 * creates the tables and indexes and adds the newer block-log columns. Recording and update calls
 * are queued on one daemon thread and run in the order they were submitted. Lookups, purges and
 * markRolledBack run on the caller's thread and block. Queued and direct calls both take the
 * store's monitor before using the shared connection, and close() stops the queue before closing
 * that connection.
 */
package dev.sentinel.store;

import dev.sentinel.Sentinel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import org.sqlite.SQLiteDataSource;

/**
 * SQL failures do not reach callers: each method catches them and either logs a warning or ignores
 * them, then returns an empty list, null, 0 or an object with default fields.
 */
public class RecordStore {

    /**
     * Supplies the data folder that holds the database file and the logger for every failure
     * message.
     */
    private final Sentinel plugin;
    /**
     * Stays null until open() succeeds. Every query method assumes it is set, and only close()
     * checks for null.
     */
    private Connection conn;
    /**
     * There is a single worker thread, so queued writes never overlap and run strictly first-in,
     * first-out. For example, a bumpAlerts submitted after recordSeen for the same player finds
     * the row that recordSeen inserted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sentinel-records");
        // As a daemon, this thread does not keep the JVM alive. Writes still queued at exit are
        // only drained if close() is called.
        t.setDaemon(true);
        return t;
    });

    /**
     * The constructor only keeps the reference. No connection exists until open() runs.
     */
    public RecordStore(Sentinel plugin) {
        this.plugin = plugin;
    }

    // Open the SQLite database and create the tables.
    public void open() throws SQLException {
        // The file sentinel.db sits directly in the plugin's data folder. The SQLite driver
        // creates it on first connect if it is missing.
        String path = plugin.getDataFolder().toPath().resolve("sentinel.db").toString();
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + path);
        // This one connection serves every read and write. Access goes through the store's monitor,
        // on the io thread too.
        conn = ds.getConnection();
        // Every statement here uses IF NOT EXISTS, so calling open() against an existing database
        // leaves current tables, rows and indexes untouched.
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS players (" +
                    "uuid TEXT PRIMARY KEY, name TEXT, first_seen INTEGER, last_seen INTEGER," +
                    "last_ip TEXT, brand TEXT, alert_count INTEGER DEFAULT 0," +
                    "peak_suspicion REAL DEFAULT 0, status TEXT DEFAULT 'ok'," +
                    "ban_code TEXT, ban_reason TEXT, ban_expires INTEGER DEFAULT 0)");
            st.execute("CREATE TABLE IF NOT EXISTS punishments (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, type TEXT," +
                    "reason TEXT, code TEXT, time INTEGER, expires INTEGER)");
            // Replays are stored per player as a single JSON blob of frames.
            st.execute("CREATE TABLE IF NOT EXISTS replays (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, check_id TEXT," +
                    "detail TEXT, time INTEGER, frames INTEGER, data TEXT)");
            // Anti-alt links: which accounts have been seen behind the same IP.
            st.execute("CREATE TABLE IF NOT EXISTS ip_links (" +
                    "ip_key TEXT NOT NULL, uuid TEXT NOT NULL, name TEXT," +
                    "first_seen INTEGER, last_seen INTEGER, PRIMARY KEY (ip_key, uuid))");
            // CoreProtect-style block log: who broke/placed a block where, and when.
            st.execute("CREATE TABLE IF NOT EXISTS blocklog (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, uuid TEXT, name TEXT," +
                    "action INTEGER, world TEXT, x INTEGER, y INTEGER, z INTEGER, block TEXT)");
            // This index matches the exact-location filter and time ordering in lookupBlock.
            st.execute("CREATE INDEX IF NOT EXISTS idx_blocklog_loc ON blocklog(world, x, y, z, time)");
            // Older databases lack the data/cause/rolled_back columns; add what is
            // missing so inserts stay valid.
            migrateBlockLog(st);
            // The (world, time) index serves lookupArea's world and time filter. The (uuid, time)
            // index serves per-account queries on the block log.
            st.execute("CREATE INDEX IF NOT EXISTS idx_blocklog_area ON blocklog(world, time)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_blocklog_user ON blocklog(uuid, time)");
            // Container transactions: what went in and out of a chest.
            st.execute("CREATE TABLE IF NOT EXISTS container_log (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, uuid TEXT, name TEXT," +
                    "world TEXT, x INTEGER, y INTEGER, z INTEGER, container TEXT," +
                    "action TEXT, item TEXT, amount INTEGER)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_container_loc ON container_log(world, x, y, z, time)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_container_user ON container_log(uuid, time)");
            // Fast case-insensitive name lookup as the table grows.
            st.execute("CREATE INDEX IF NOT EXISTS idx_players_name ON players(name COLLATE NOCASE)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_replays_uuid ON replays(uuid, time)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_ip_links_key ON ip_links(ip_key)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_ip_links_uuid ON ip_links(uuid)");
        }
    }

    // Remember a player. Runs off the main thread.
    public void recordSeen(UUID uuid, String name, String ip, String brand) {
        // Unlike the other writes, this task does not go through write(). upsertSeen takes the
        // monitor itself because it is synchronized.
        io.submit(() -> {
            try { upsertSeen(uuid, name, ip, brand); }
            catch (SQLException e) { plugin.getLogger().warning("recordSeen failed: " + e.getMessage()); }
        });
    }

    /**
     * `now` is read on the io thread, so it is the moment the write runs, not the moment
     * recordSeen was called.
     */
    private synchronized void upsertSeen(UUID uuid, String name, String ip, String brand) throws SQLException {
        long now = System.currentTimeMillis();
        // On an existing uuid, first_seen keeps its original value. name and last_seen are always
        // replaced. Because of COALESCE, a null ip or brand keeps the stored value: if a player
        // first joined from ip A and later joins with ip null, last_ip stays A.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO players(uuid,name,first_seen,last_seen,last_ip,brand) VALUES(?,?,?,?,?,?) " +
                "ON CONFLICT(uuid) DO UPDATE SET name=excluded.name, last_seen=excluded.last_seen, " +
                "last_ip=COALESCE(excluded.last_ip, players.last_ip), brand=COALESCE(excluded.brand, players.brand)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setLong(3, now);
            ps.setLong(4, now);
            ps.setString(5, ip);
            ps.setString(6, brand);
            ps.executeUpdate();
        }
    }

    // ---- CoreProtect-style block log ----

    // Add the newer columns to a block log table created before they existed.
    private void migrateBlockLog(Statement st) throws SQLException {
        // Existing column names are gathered in lowercase so the checks below do not depend on how
        // a column's case was stored.
        Set<String> cols = new HashSet<>();
        try (ResultSet rs = st.executeQuery("PRAGMA table_info(blocklog)")) {
            while (rs.next()) cols.add(rs.getString("name").toLowerCase(Locale.ROOT));
        }
        // The CREATE TABLE statement above has no data, cause or rolled_back columns. On a
        // brand-new database, all three are therefore added here on the first open().
        if (!cols.contains("data")) st.execute("ALTER TABLE blocklog ADD COLUMN data TEXT");
        if (!cols.contains("cause")) st.execute("ALTER TABLE blocklog ADD COLUMN cause TEXT");
        // With DEFAULT 0, rows written before the column existed read as not rolled back, so
        // lookupArea(excludeRolledBack=true) returns them.
        if (!cols.contains("rolled_back")) st.execute("ALTER TABLE blocklog ADD COLUMN rolled_back INTEGER DEFAULT 0");
    }

    // One row from the block log.
    public record BlockEntry(long id, long time, String name, boolean placed,
                             String block, String data, String cause, boolean rolledBack) {}

    /**
     * This is the short form for callers without extra block data or a cause. Both are stored as
     * SQL NULL.
     */
    public void recordBlock(UUID uuid, String name, boolean placed, String world, int x, int y, int z, String block) {
        recordBlock(uuid, name, placed, world, x, y, z, block, null, null);
    }

    // Record one block change in the CoreProtect-style block log.
    public void recordBlock(UUID uuid, String name, boolean placed, String world, int x, int y, int z,
                            String block, String data, String cause) {
        // The timestamp is taken on the calling thread before queueing, so the row records when
        // the change happened, even if the io queue is backed up.
        long now = System.currentTimeMillis();
        write(() -> {
            // rolled_back is written as literal 0, so every new entry starts out live.
            // markRolledBack is the only method here that changes it.
            try (PreparedStatement ps = prepare("INSERT INTO blocklog(time,uuid,name,action,world,x,y,z,block,data,cause,rolled_back) VALUES(?,?,?,?,?,?,?,?,?,?,?,0)")) {
                ps.setLong(1, now);
                // A null uuid is stored as SQL NULL instead of throwing. lookupArea's user filter
                // matches on name, so such rows can still be found by name.
                ps.setString(2, uuid == null ? null : uuid.toString());
                ps.setString(3, name);
                // action is stored as an integer: 1 means placed and 0 means broken. readEntry
                // reverses this.
                ps.setInt(4, placed ? 1 : 0);
                ps.setString(5, world);
                ps.setInt(6, x);
                ps.setInt(7, y);
                ps.setInt(8, z);
                ps.setString(9, block);
                ps.setString(10, data);
                ps.setString(11, cause);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("recordBlock failed: " + e.getMessage());
            }
        });
    }

    /**
     * The ResultSet must include the columns id, time, name, action, block, data, cause and
     * rolled_back. Only the value 1 maps to true for placed and for rolledBack.
     */
    private static BlockEntry readEntry(ResultSet rs) throws SQLException {
        return new BlockEntry(rs.getLong("id"), rs.getLong("time"), rs.getString("name"),
                rs.getInt("action") == 1, rs.getString("block"), rs.getString("data"),
                rs.getString("cause"), rs.getInt("rolled_back") == 1);
    }

    // Most recent actions at an exact block, newest first. Blocking.
    public synchronized List<BlockEntry> lookupBlock(String world, int x, int y, int z, int limit) {
        List<BlockEntry> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,time,name,action,block,data,cause,rolled_back FROM blocklog " +
                        "WHERE world=? AND x=? AND y=? AND z=? ORDER BY time DESC LIMIT ?")) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            // The limit is clamped to the range 1 to 50. For example, 0 becomes 1, 20 stays 20,
            // and 500 becomes 50.
            ps.setInt(5, Math.max(1, Math.min(limit, 50)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(readEntry(rs));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("lookupBlock failed: " + e.getMessage());
        }
        return out;
    }

    // One row from an area lookup, carrying its own location.
    public record AreaEntry(BlockEntry entry, String world, int x, int y, int z) {}

    // Block actions inside a cuboid since a timestamp, optionally only one player's.
    // excludeRolledBack selects rows not rolled back; otherwise only rolled-back rows. Blocking.
    public synchronized List<AreaEntry> lookupArea(String world, int x1, int y1, int z1,
                                                   int x2, int y2, int z2, long since,
                                                   String user, boolean excludeRolledBack, int limit) {
        List<AreaEntry> out = new ArrayList<>();
        // Every bound is inclusive, and time >= since keeps entries stamped exactly at `since`.
        StringBuilder sql = new StringBuilder(
                "SELECT id,time,name,action,block,data,cause,rolled_back,world,x,y,z FROM blocklog "
                        + "WHERE world=? AND x BETWEEN ? AND ? AND y BETWEEN ? AND ? AND z BETWEEN ? AND ? "
                        + "AND time >= ? AND rolled_back = ?");
        // The optional player filter compares the stored name case-insensitively, not the uuid.
        // Because of that, the extra placeholder has to be bound before the LIMIT.
        if (user != null) sql.append(" AND name = ? COLLATE NOCASE");
        sql.append(" ORDER BY time DESC LIMIT ?");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int i = 1;
            ps.setString(i++, world);
            // The corners may be given in any order. For example, x1 = 10 and x2 = -5 become
            // BETWEEN -5 AND 10, and the same applies to y and z.
            ps.setInt(i++, Math.min(x1, x2)); ps.setInt(i++, Math.max(x1, x2));
            ps.setInt(i++, Math.min(y1, y2)); ps.setInt(i++, Math.max(y1, y2));
            ps.setInt(i++, Math.min(z1, z2)); ps.setInt(i++, Math.max(z1, z2));
            ps.setLong(i++, since);
            // true binds 0, which selects live rows. false binds 1, which selects only rows
            // already rolled back, so a restore can find what it should put back.
            ps.setInt(i++, excludeRolledBack ? 0 : 1);
            if (user != null) ps.setString(i++, user);
            // The limit is clamped to 1 through 200000, so a zero or negative limit still returns
            // at most one row.
            ps.setInt(i, Math.max(1, Math.min(limit, 200000)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new AreaEntry(readEntry(rs), rs.getString("world"),
                            rs.getInt("x"), rs.getInt("y"), rs.getInt("z")));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("lookupArea failed: " + e.getMessage());
        }
        return out;
    }

    // Flag rows as rolled back (or clear the flag for a restore). Returns how
    // many were marked.
    public synchronized int markRolledBack(List<Long> ids, boolean rolledBack) {
        // A null or empty list returns 0 right away, without touching auto-commit or the database.
        if (ids == null || ids.isEmpty()) return 0;
        int done = 0;
        boolean auto = true;
        try {
            // The whole batch runs in one transaction, and the previous auto-commit mode is put
            // back after the commit, or after the rollback when the batch or commit fails.
            auto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE blocklog SET rolled_back=? WHERE id=?")) {
                for (Long id : ids) {
                    ps.setInt(1, rolledBack ? 1 : 0);
                    ps.setLong(2, id);
                    ps.addBatch();
                }
                // Each id adds to the count only when its UPDATE reports more than zero changed
                // rows. For example, for the ids [4, 9, 999] where 999 does not exist, the result
                // is 2.
                for (int r : ps.executeBatch()) if (r > 0) done++;
            }
            conn.commit();
            conn.setAutoCommit(auto);
        } catch (SQLException e) {
            plugin.getLogger().warning("markRolledBack failed: " + e.getMessage());
            // The rollback undoes the whole batch, so reporting 0 matches what is left in the
            // table.
            done = 0;
            try { conn.rollback(); conn.setAutoCommit(auto); } catch (SQLException ignored) {}
        }
        return done;
    }

    // Delete block-log rows older than a timestamp. Runs synchronously;
    // returns the number of rows removed.
    public synchronized int purgeBlockLogOlderThan(long cutoff) {
        // Rows are deleted by age alone, using a strict comparison: a row stamped exactly at
        // cutoff is kept. Rolled-back and live rows are treated the same.
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM blocklog WHERE time < ?")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("purgeBlockLog failed: " + e.getMessage());
            return 0;
        }
    }

    // ---- CoreProtect-style container log ----

    // One transaction with a container.
    public record ContainerEntry(long time, String name, String container, String action,
                                 String item, int amount) {}

    // Record items moving in or out of a container.
    public void recordContainer(UUID uuid, String name, String world, int x, int y, int z,
                                String container, String action, String item, int amount) {
        // As in recordBlock, the time is captured on the calling thread before the write is
        // queued.
        long now = System.currentTimeMillis();
        write(() -> {
            try (PreparedStatement ps = prepare("INSERT INTO container_log(time,uuid,name,world,x,y,z,container,action,item,amount) VALUES(?,?,?,?,?,?,?,?,?,?,?)")) {
                ps.setLong(1, now);
                ps.setString(2, uuid == null ? null : uuid.toString());
                ps.setString(3, name);
                ps.setString(4, world);
                ps.setInt(5, x);
                ps.setInt(6, y);
                ps.setInt(7, z);
                ps.setString(8, container);
                ps.setString(9, action);
                ps.setString(10, item);
                ps.setInt(11, amount);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("recordContainer failed: " + e.getMessage());
            }
        });
    }

    // The most recent transactions with one container, newest first. Blocking.
    public synchronized List<ContainerEntry> lookupContainer(String world, int x, int y, int z, int limit) {
        List<ContainerEntry> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT time,name,container,action,item,amount FROM container_log "
                        + "WHERE world=? AND x=? AND y=? AND z=? ORDER BY time DESC LIMIT ?")) {
            ps.setString(1, world);
            ps.setInt(2, x);
            ps.setInt(3, y);
            ps.setInt(4, z);
            // The limit is clamped to 1 through 100. For example, 250 becomes 100.
            ps.setInt(5, Math.max(1, Math.min(limit, 100)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by position, so they must stay in the same order as the
                    // SELECT list above.
                    out.add(new ContainerEntry(rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getInt(6)));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("lookupContainer failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * This purge is the same as the block-log purge but for container_log: rows with time strictly
     * below cutoff are deleted and the count is returned, or 0 on failure.
     */
    public synchronized int purgeContainerLogOlderThan(long cutoff) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM container_log WHERE time < ?")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("purgeContainerLog failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * This only updates an existing players row. If recordSeen has not yet created one for the
     * uuid, zero rows change and the alert is lost without a message.
     */
    public void bumpAlerts(UUID uuid, double peakSuspicion) {
        write(() -> {
            // The alert count always goes up by one. The two-argument MAX keeps the higher peak: a
            // stored 0.4 with 0.7 passed becomes 0.7, and with 0.2 passed it stays 0.4.
            try (PreparedStatement ps = prepare(
                    "UPDATE players SET alert_count = alert_count + 1, peak_suspicion = MAX(peak_suspicion, ?) WHERE uuid = ?")) {
                ps.setDouble(1, peakSuspicion);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("bumpAlerts failed: " + e.getMessage());
            }
        });
    }

    // Persist a punishment (kick/tempban/ban) with its reference code and mirror to the player row.
    public void recordPunishment(UUID uuid, String name, String type, String reason, String code, long expires) {
        io.submit(() -> {
            try {
                insertPunishment(uuid, name, type, reason, code, expires);
            } catch (SQLException e) { plugin.getLogger().warning("recordPunishment failed: " + e.getMessage()); }
        });
    }

    /**
     * The punishment insert and the player-row update are two separate auto-committed statements.
     * If the update fails, the punishment row remains. If there is no players row, only the
     * punishment is logged.
     */
    private synchronized void insertPunishment(UUID uuid, String name, String type, String reason, String code, long expires) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO punishments(uuid,name,type,reason,code,time,expires) VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, type);
            ps.setString(4, reason);
            ps.setString(5, code);
            ps.setLong(6, System.currentTimeMillis());
            ps.setLong(7, expires);
            ps.executeUpdate();
        }
        // A type outside ban, tempban and kick sets status to 'ok', but the code, reason and
        // expiry below are still written to the player row.
        String status = switch (type) {
            case "ban" -> "banned";
            case "tempban" -> "tempbanned";
            case "kick" -> "kicked";
            default -> "ok";
        };
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE players SET status=?, ban_code=?, ban_reason=?, ban_expires=? WHERE uuid=?")) {
            ps.setString(1, status);
            ps.setString(2, code);
            ps.setString(3, reason);
            ps.setLong(4, expires);
            ps.setString(5, uuid.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Prepares a statement under the store's monitor. Callers execute it on the io thread inside
     * {@link #write}, which holds the monitor for the whole write.
     */
    private synchronized PreparedStatement prepare(String sql) throws SQLException {
        // The monitor is reentrant. When this runs inside write(), the io thread already holds it,
        // so the nested synchronized call cannot deadlock.
        return conn.prepareStatement(sql);
    }

    /**
     * Queues a write that runs under the store's monitor, so it never joins another thread's
     * transaction.
     */
    private void write(Runnable task) {
        // Runnable cannot throw checked exceptions, so each queued lambda catches its own
        // SQLException and logs it.
        io.submit(() -> { synchronized (this) { task.run(); } });
    }

    // ---- blocking reads ----

    public synchronized Record lookupByName(String name) {
        // The COLLATE NOCASE matches idx_players_name, so the index can serve this query. If
        // several uuids share the name, the most recently seen one wins.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM players WHERE name = ? COLLATE NOCASE ORDER BY last_seen DESC LIMIT 1")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("lookupByName failed: " + e.getMessage());
            return null;
        }
    }

    // Most recently seen players, newest first.
    public synchronized List<Record> recent(int limit) {
        List<Record> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM players ORDER BY last_seen DESC LIMIT ?")) {
            // Unlike the block and container lookups, this limit is passed through without
            // clamping.
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(read(rs));
            }
        } catch (SQLException ignored) {}
        return out;
    }

    // All-time most suspicious players.
    public synchronized List<Record> topSuspicion(int limit) {
        List<Record> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM players ORDER BY peak_suspicion DESC LIMIT ?")) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(read(rs));
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Returns null both when the uuid has no row and when the query fails, so callers cannot tell
     * the two apart.
     */
    public synchronized Record lookupByUuid(UUID uuid) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM players WHERE uuid = ? LIMIT 1")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        } catch (SQLException e) { return null; }
    }

    /** Aggregate activity since a given time: counts and the most common punishment reason. */
    public synchronized DailySummary dailySummary(long sinceMs) {
        // The four queries are independent, and each ignores its own failure. Any part that fails
        // keeps its default of 0, or null for topReason.
        DailySummary s = new DailySummary();
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM players WHERE last_seen >= ?")) {
            ps.setLong(1, sinceMs);
            try (ResultSet rs = ps.executeQuery()) { if (rs.next()) s.playersActive = rs.getInt(1); }
        } catch (SQLException ignored) {}
        // This counts players whose current status is exactly 'banned', regardless of sinceMs.
        // Tempbanned players are not counted.
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM players WHERE status = 'banned'");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) s.currentlyBanned = rs.getInt(1);
        } catch (SQLException ignored) {}
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT type, COUNT(*) c FROM punishments WHERE time >= ? GROUP BY type")) {
            ps.setLong(1, sinceMs);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int c = rs.getInt("c");
                    // Only the three known types fill a counter, and rows of any other type are
                    // skipped. A type missing from the period leaves its counter at 0.
                    switch (rs.getString("type")) {
                        case "ban" -> s.bans = c; case "tempban" -> s.tempbans = c; case "kick" -> s.kicks = c;
                    }
                }
            }
        } catch (SQLException ignored) {}
        // When several reasons share the highest count, the query does not determine which one
        // comes back.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT reason, COUNT(*) c FROM punishments WHERE time >= ? GROUP BY reason ORDER BY c DESC LIMIT 1")) {
            ps.setLong(1, sinceMs);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { s.topReason = rs.getString("reason"); s.topReasonCount = rs.getInt("c"); }
            }
        } catch (SQLException ignored) {}
        return s;
    }

    /** Delete a player, their punishments and their replays. */
    public void deletePlayer(UUID uuid) {
        // The three deletes are neither in one transaction nor dependent on each other: a failure
        // is logged and the next delete still runs. Rows in ip_links, blocklog and container_log
        // are not touched.
        write(() -> {
            try (PreparedStatement ps = prepare("DELETE FROM players WHERE uuid = ?")) { ps.setString(1, uuid.toString()); ps.executeUpdate(); }
            catch (SQLException e) { plugin.getLogger().warning("deletePlayer(players) failed: " + e.getMessage()); }
            try (PreparedStatement ps = prepare("DELETE FROM punishments WHERE uuid = ?")) { ps.setString(1, uuid.toString()); ps.executeUpdate(); }
            catch (SQLException e) { plugin.getLogger().warning("deletePlayer(punishments) failed: " + e.getMessage()); }
            try (PreparedStatement ps = prepare("DELETE FROM replays WHERE uuid = ?")) { ps.setString(1, uuid.toString()); ps.executeUpdate(); }
            catch (SQLException e) { plugin.getLogger().warning("deletePlayer(replays) failed: " + e.getMessage()); }
        });
    }

    // ---- Anti-alt: link accounts that share an IP ----

    /** Remember that this account was online behind this network key. */
    public void recordIpLink(UUID uuid, String name, String ipKey) {
        write(() -> {
            // The key (ip_key, uuid) means each account appears once per network key. On a repeat
            // visit, first_seen is kept while name and last_seen are refreshed.
            try (PreparedStatement ps = prepare(
                    "INSERT INTO ip_links(ip_key,uuid,name,first_seen,last_seen) VALUES(?,?,?,?,?) " +
                    "ON CONFLICT(ip_key,uuid) DO UPDATE SET name=excluded.name, last_seen=excluded.last_seen")) {
                long now = System.currentTimeMillis();
                ps.setString(1, ipKey);
                ps.setString(2, uuid.toString());
                ps.setString(3, name);
                ps.setLong(4, now);
                ps.setLong(5, now);
                ps.executeUpdate();
            } catch (SQLException e) { plugin.getLogger().warning("recordIpLink failed: " + e.getMessage()); }
        });
    }

    /** Other accounts seen behind the same network key since {@code sinceMs}, newest first. */
    public synchronized List<IpLink> linkedAccounts(String ipKey, UUID excludeUuid, long sinceMs) {
        List<IpLink> out = new ArrayList<>();
        // The asking account is left out, and only links seen at or after sinceMs are returned. No
        // limit is applied, so a shared key returns every other account found.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT uuid,name,first_seen,last_seen FROM ip_links WHERE ip_key = ? AND uuid != ? AND last_seen >= ? ORDER BY last_seen DESC")) {
            ps.setString(1, ipKey);
            ps.setString(2, excludeUuid.toString());
            ps.setLong(3, sinceMs);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    IpLink l = new IpLink();
                    l.uuid = rs.getString("uuid");
                    l.name = rs.getString("name");
                    l.firstSeen = rs.getLong("first_seen");
                    l.lastSeen = rs.getLong("last_seen");
                    out.add(l);
                }
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /** Network keys ever recorded for an account. */
    public synchronized List<String> ipKeysForUuid(UUID uuid) {
        List<String> out = new ArrayList<>();
        // DISTINCT is there for safety; the primary key already keeps each (ip_key, uuid) pair
        // unique.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT DISTINCT ip_key FROM ip_links WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) { while (rs.next()) out.add(rs.getString("ip_key")); }
        } catch (SQLException ignored) {}
        return out;
    }

    // ---- Replays ----

    /** Store a clip, then keep only the newest {@code keepPerPlayer} clips for that player. */
    public void saveReplay(UUID uuid, String name, String checkId, String detail, int frames,
                           String json, int keepPerPlayer) {
        saveReplay(uuid, name, checkId, detail, frames, json, keepPerPlayer, null);
    }

    /** Store a clip, trim to the newest {@code keepPerPlayer}, and report the new replay id via {@code onSaved}. */
    public void saveReplay(UUID uuid, String name, String checkId, String detail, int frames,
                           String json, int keepPerPlayer, IntConsumer onSaved) {
        // This bypasses write(), and insertReplay and trimReplays each take the monitor
        // separately. onSaved runs on the io thread. An unchecked exception thrown by onSaved
        // stays in the discarded Future and is not logged.
        io.submit(() -> {
            try {
                int newId = insertReplay(uuid, name, checkId, detail, frames, json);
                // keepPerPlayer is raised to at least 1, so the clip just saved always survives
                // the trim: 0 or -3 both become 1.
                trimReplays(uuid, Math.max(1, keepPerPlayer));
                // The callback is skipped when the driver returns no generated key (newId -1).
                // Otherwise it gets the AUTOINCREMENT id of the new row.
                if (onSaved != null && newId > 0) onSaved.accept(newId);
            } catch (SQLException e) { plugin.getLogger().warning("saveReplay failed: " + e.getMessage()); }
        });
    }

    private synchronized int insertReplay(UUID uuid, String name, String checkId, String detail, int frames, String json) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO replays(uuid,name,check_id,detail,time,frames,data) VALUES(?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, checkId);
            ps.setString(4, detail);
            ps.setLong(5, System.currentTimeMillis());
            ps.setInt(6, frames);
            ps.setString(7, json);
            ps.executeUpdate();
            try (ResultSet gk = ps.getGeneratedKeys()) {
                // Returns -1 when no generated key row comes back. saveReplay treats any value of
                // 0 or less as no id.
                return gk.next() ? gk.getInt(1) : -1;
            }
        }
    }

    private synchronized void trimReplays(UUID uuid, int keep) throws SQLException {
        // This deletes every clip for the uuid except the newest `keep` by time. With five clips
        // and keep 3, the two oldest go. Clips of other players are never affected.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM replays WHERE uuid = ? AND id NOT IN (SELECT id FROM replays WHERE uuid = ? ORDER BY time DESC LIMIT ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, uuid.toString());
            ps.setInt(3, keep);
            ps.executeUpdate();
        }
    }

    /** Newest-first clip metadata for a player (no frame data — cheap to list). {@code seq} is the
     *  1-based chronological order (oldest=1), so "#13/#25" reflects when each replay was captured. */
    public synchronized List<ReplayMeta> recentReplays(UUID uuid, int limit) {
        List<ReplayMeta> out = new ArrayList<>();
        // The WHERE is applied before ROW_NUMBER, and LIMIT after it, so seq counts over all of
        // the player's stored clips. With 25 clips and limit 5, the rows come back with seq 25
        // down to 21. After trims or purges, the numbers shift to the remaining clips.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,name,check_id,detail,time,frames, ROW_NUMBER() OVER (ORDER BY time ASC, id ASC) AS seq " +
                        "FROM replays WHERE uuid = ? ORDER BY time DESC LIMIT ?")) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ReplayMeta m = new ReplayMeta();
                    m.id = rs.getInt("id"); m.name = rs.getString("name"); m.checkId = rs.getString("check_id");
                    m.detail = rs.getString("detail"); m.time = rs.getLong("time"); m.frames = rs.getInt("frames");
                    m.seq = rs.getInt("seq");
                    out.add(m);
                }
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /** A full clip including the frame JSON, or null if missing. */
    public synchronized ReplayClip getReplay(int id) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,uuid,name,check_id,detail,time,frames,data FROM replays WHERE id = ?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing id and a failed query both give null.
                if (!rs.next()) return null;
                ReplayClip c = new ReplayClip();
                c.id = rs.getInt("id"); c.uuid = rs.getString("uuid"); c.name = rs.getString("name");
                c.checkId = rs.getString("check_id"); c.detail = rs.getString("detail");
                c.time = rs.getLong("time"); c.frames = rs.getInt("frames"); c.data = rs.getString("data");
                return c;
            }
        } catch (SQLException e) { return null; }
    }

    /**
     * This overwrites only the status. ban_code, ban_reason and ban_expires keep the values last
     * written by insertPunishment.
     */
    public void setStatus(UUID uuid, String status) {
        write(() -> {
            try (PreparedStatement ps = prepare("UPDATE players SET status = ? WHERE uuid = ?")) {
                ps.setString(1, status);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            } catch (SQLException e) { plugin.getLogger().warning("setStatus failed: " + e.getMessage()); }
        });
    }

    // Delete old punishment records that have no expiry, except bans.
    public synchronized int purgeOlderThan(long cutoff) {
        // Rows are kept if they are newer than cutoff, have a nonzero expiry, or have type 'ban'.
        // For example, an old kick with expires 0 is deleted, while an old tempban with a set
        // expiry stays.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM punishments WHERE time < ? AND expires = 0 AND type != 'ban'")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (SQLException e) { return 0; }
    }

    // Delete clips older than {@code cutoff} for players who are NOT currently
    // banned/tempbanned; banned players' clips are kept.
    public synchronized int purgeReplaysOlderThan(long cutoff) {
        // Player status is read at purge time. A clip is kept if its owner is currently 'banned'
        // or 'tempbanned', however old it is. Clips of players with any other status, or with no
        // players row, are deleted once older than cutoff.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM replays WHERE time < ? AND uuid NOT IN "
                        + "(SELECT uuid FROM players WHERE status IN ('banned','tempbanned'))")) {
            ps.setLong(1, cutoff);
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("replay purge failed: " + e.getMessage());
            return 0;
        }
    }

    /** Total number of stored clips. */
    public synchronized int replayCount() {
        // A failed query also returns 0, the same as an empty table.
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM replays");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) { return 0; }
    }

    /**
     * The ResultSet must contain every players column, which is why the lookups here use SELECT *.
     * A NULL integer or real column reads as 0, following JDBC getLong, getInt and getDouble.
     */
    private Record read(ResultSet rs) throws SQLException {
        Record r = new Record();
        r.uuid = rs.getString("uuid");
        r.name = rs.getString("name");
        r.firstSeen = rs.getLong("first_seen");
        r.lastSeen = rs.getLong("last_seen");
        r.lastIp = rs.getString("last_ip");
        r.brand = rs.getString("brand");
        r.alertCount = rs.getInt("alert_count");
        r.peakSuspicion = rs.getDouble("peak_suspicion");
        r.status = rs.getString("status");
        r.banCode = rs.getString("ban_code");
        r.banReason = rs.getString("ban_reason");
        r.banExpires = rs.getLong("ban_expires");
        return r;
    }

    public void close() {
        // shutdown() lets already-queued writes run but accepts no new ones. After that, any
        // recording call rejects its task.
        io.shutdown();
        // The wait is up to 3 seconds, and the connection is closed afterwards either way. If
        // interrupted, the thread's interrupt flag is set again so callers can still see it.
        try { io.awaitTermination(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        // The null check covers a close() after open() was never called or failed before
        // connecting.
        try { if (conn != null) conn.close(); } catch (SQLException ignored) {}
    }

    /**
     * This is a mutable copy of one players row. The uuid is kept as the stored text, and the time
     * fields are epoch milliseconds as written by System.currentTimeMillis.
     */
    public static final class Record {
        public String uuid, name, lastIp, brand, status, banCode, banReason;
        public long firstSeen, lastSeen, banExpires;
        public int alertCount;
        public double peakSuspicion;
    }

    // Counts for a daily summary.
    public static final class DailySummary {
        /**
         * The fields are filled by dailySummary. Any query that fails leaves its field at 0.
         */
        public int playersActive, currentlyBanned;
        public int kicks, tempbans, bans;
        public String topReason;
        public int topReasonCount;
    }

    /**
     * This is one row from ip_links, holding another account seen behind the same key. The times
     * are epoch milliseconds.
     */
    public static final class IpLink {
        public String uuid, name;
        public long firstSeen, lastSeen;
    }

    // Lightweight clip metadata (no frame payload).
    public static final class ReplayMeta {
        /**
         * frames is the count stored at save time and is not taken from the JSON.
         */
        public int id, frames;
        public int seq; // 1-based chronological order of the clip for its player.
        public long time;
        public String name, checkId, detail;
    }

    // A full replay clip including its frame JSON.
    public static final class ReplayClip {
        /**
         * data holds the frame JSON exactly as it was passed to saveReplay.
         */
        public int id, frames;
        public long time;
        public String uuid, name, checkId, detail, data;
    }

}
