/*
 * Stores anti-cheat activity (violations, punishments, per-player totals and metric snapshots) in
 * either a SQLite file or a MySQL server, chosen once from the "database.type" setting, and reads
 * it back as immutable records for reporting. A single JDBC connection is opened by initialize,
 * which must run before any other call. Until a connection exists, conn() throws, and each read or
 * write logs a warning and returns an empty list, null, zero or nothing. Writes go through exec,
 * and failures are logged rather than thrown, so no public method propagates an SQLException.
 */
package dev.sentinel.database;

import dev.sentinel.SentinelAI;
import dev.sentinel.utils.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DatabaseManager {
    private final SentinelAI plugin;
    /**
     * Assigned only by initSQLite or initMySQL; stays null if initialize failed, which conn()
     * turns into an SQLException for every later query.
     */
    private Connection connection;
    /**
     * Fixed at construction and used to pick the connection URL, the DDL keywords and the upsert
     * syntax. Any value other than "mysql" in any letter case, including a missing setting,
     * selects SQLite.
     */
    private final boolean mysql;

    /**
     * One row of the violations table: the uuid is kept in its string form, and the timestamp is
     * in epoch milliseconds.
     */
    public record ViolationRecord(String uuid, String playerName, String checkName,
                                  String detail, double vl, long timestamp) {}

    /**
     * Per-check aggregate for one player name: the number of rows and the highest vl among them.
     */
    public record ViolationSummary(String checkName, int count, double maxVl) {}

    /**
     * Row of the players table; the totals are whatever the last upsertPlayer call passed, not
     * sums computed from violations.
     */
    public record PlayerRecord(String uuid, String playerName, double totalVl,
                               int totalFlags, long firstSeen, long lastSeen) {}

    public record PunishmentRecord(String checkName, String action, long timestamp) {}

    public record CheckStat(String checkName, int count) {}

    /**
     * Row counts of the three tables plus at most five checks ranked by violation count.
     */
    public record GlobalStats(long totalViolations, long totalPlayers,
                              long totalPunishments, List<CheckStat> topChecks) {}

    public DatabaseManager(SentinelAI plugin) {
        this.plugin = plugin;
        // For example "MySQL" or "mysql" gives true, while "sqlite" or any other text gives false.
        this.mysql = plugin.getConfig().getString("database.type", "sqlite").equalsIgnoreCase("mysql");
    }

    /**
     * The error is only logged, so the object remains usable but every later call fails softly
     * through conn(). If connecting succeeds and table creation fails, the connection is kept.
     */
    public void initialize() {
        try {
            // The connection must exist before createTables, which runs its DDL on it.
            if (mysql) initMySQL(); else initSQLite();
            createTables();
            Log.info("Database connected (" + (mysql ? "MySQL" : "SQLite") + ").");
        } catch (SQLException e) {
            Log.severe("Database init failed: " + e.getMessage());
        }
    }

    private void initSQLite() throws SQLException {
        // The database lives as data.db inside the plugin's data folder, and the SQLite driver
        // creates the file if it is absent.
        File f = new File(plugin.getDataFolder(), "data.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
        try (Statement s = connection.createStatement()) {
            // WAL lets readers continue while a write appends to the log, and synchronous=NORMAL
            // syncs to disk less often than the default FULL.
            s.execute("PRAGMA journal_mode=WAL;");
            s.execute("PRAGMA synchronous=NORMAL;");
        }
    }

    private void initMySQL() throws SQLException {
        String url = "jdbc:mysql://" + plugin.getConfig().getString("database.host", "localhost")
                + ":" + plugin.getConfig().getInt("database.port", 3306) + "/"
                + plugin.getConfig().getString("database.name", "sentinelai")
                + "?useSSL=false&autoReconnect=true&characterEncoding=utf8";
        connection = DriverManager.getConnection(url,
                plugin.getConfig().getString("database.user", "root"),
                plugin.getConfig().getString("database.password", ""));
    }

    private void createTables() throws SQLException {
        // The two dialects spell the keyword differently: MySQL uses AUTO_INCREMENT and SQLite
        // uses AUTOINCREMENT. MySQL indexes a TEXT column only with a prefix length, so the keyed
        // columns are VARCHAR there. The rest of the DDL is shared.
        String autoIncrement = mysql ? "AUTO_INCREMENT" : "AUTOINCREMENT";
        String keyType = mysql ? "VARCHAR(64)" : "TEXT";
        try (Statement s = connection.createStatement()) {
            // IF NOT EXISTS makes this harmless on every start, but an existing table with a
            // different layout is left unchanged.
            s.execute("CREATE TABLE IF NOT EXISTS violations (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "uuid " + keyType + " NOT NULL, player_name TEXT NOT NULL," +
                    "check_name " + keyType + " NOT NULL, detail TEXT," +
                    "vl REAL NOT NULL, timestamp BIGINT NOT NULL)");
            // The uuid primary key is the conflict target that upsertPlayer relies on in both
            // dialects.
            s.execute("CREATE TABLE IF NOT EXISTS players (" +
                    "uuid " + keyType + " PRIMARY KEY, player_name " + keyType + " NOT NULL," +
                    "total_vl REAL DEFAULT 0, total_flags INTEGER DEFAULT 0," +
                    "first_seen BIGINT, last_seen BIGINT)");
            s.execute("CREATE TABLE IF NOT EXISTS punishments (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "uuid " + keyType + " NOT NULL, player_name TEXT NOT NULL," +
                    "check_name TEXT NOT NULL, action TEXT NOT NULL," +
                    "timestamp BIGINT NOT NULL)");
            s.execute("CREATE TABLE IF NOT EXISTS metrics_snapshots (" +
                    "id INTEGER PRIMARY KEY " + autoIncrement + "," +
                    "total_alerts BIGINT, total_punished BIGINT," +
                    "bots_blocked BIGINT, timestamp BIGINT NOT NULL)");
            // These indexes serve the timestamp range in getRecentViolations, the check_name
            // grouping and the uuid columns.
            s.execute("CREATE INDEX IF NOT EXISTS idx_vio_uuid  ON violations(uuid)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_vio_check ON violations(check_name)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_vio_time  ON violations(timestamp)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_pun_uuid  ON punishments(uuid)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_player_name ON players(player_name)");
        }
    }

    /**
     * The timestamp is taken when this method runs, not when the violation happened.
     */
    public void saveViolation(UUID uuid, String name, String check, String detail, double vl) {
        exec("INSERT INTO violations(uuid,player_name,check_name,detail,vl,timestamp) VALUES(?,?,?,?,?,?)",
                uuid.toString(), name, check, detail, vl, System.currentTimeMillis());
    }

    public void savePunishment(UUID uuid, String name, String check, String action) {
        exec("INSERT INTO punishments(uuid,player_name,check_name,action,timestamp) VALUES(?,?,?,?,?)",
                uuid.toString(), name, check, action, System.currentTimeMillis());
    }

    /**
     * Inserts a new player or updates the existing row with the same uuid. The first_seen column
     * appears only in VALUES, so an update keeps the original. For example, a first call at t=100
     * stores first_seen=last_seen=100, and a later call at t=250 sets last_seen=250 and replaces
     * name and totals while first_seen stays 100. Totals are overwritten, not added.
     */
    public void upsertPlayer(UUID uuid, String name, double totalVl, int totalFlags) {
        long now = System.currentTimeMillis();
        String sql = mysql
                ? "INSERT INTO players(uuid,player_name,total_vl,total_flags,first_seen,last_seen) VALUES(?,?,?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE player_name=?,total_vl=?,total_flags=?,last_seen=?"
                : "INSERT INTO players(uuid,player_name,total_vl,total_flags,first_seen,last_seen) VALUES(?,?,?,?,?,?) "
                + "ON CONFLICT(uuid) DO UPDATE SET player_name=?,total_vl=?,total_flags=?,last_seen=?";
        // Ten values in placeholder order: six for the VALUES list, then four repeated for the
        // update clause.
        exec(sql, uuid.toString(), name, totalVl, totalFlags, now, now,
                name, totalVl, totalFlags, now);
    }

    public void saveMetricsSnapshot(long alerts, long punished, long bots) {
        exec("INSERT INTO metrics_snapshots(total_alerts,total_punished,bots_blocked,timestamp) VALUES(?,?,?,?)",
                alerts, punished, bots, System.currentTimeMillis());
    }

    /**
     * Returns rows strictly newer than sinceTs, newest first, at most limit of them. Passing the
     * value from getLatestViolationTimestamp therefore returns only rows written after that call.
     */
    public List<ViolationRecord> getRecentViolations(long sinceTs, int limit) {
        List<ViolationRecord> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT uuid,player_name,check_name,detail,vl,timestamp FROM violations " +
                        "WHERE timestamp>? ORDER BY timestamp DESC LIMIT ?")) {
            ps.setLong(1, sinceTs); ps.setInt(2, limit);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new ViolationRecord(
                    rs.getString(1), rs.getString(2), rs.getString(3),
                    rs.getString(4), rs.getDouble(5), rs.getLong(6)));
        } catch (SQLException e) { Log.warn("getRecentViolations: " + e.getMessage()); }
        return list;
    }

    /**
     * Matches the name recorded with each violation, ignoring case, rather than the uuid. Rows
     * saved under another name for the same player are not returned.
     */
    public List<ViolationRecord> getPlayerRecentViolations(String name, int limit) {
        List<ViolationRecord> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT uuid,player_name,check_name,detail,vl,timestamp FROM violations " +
                        "WHERE LOWER(player_name)=LOWER(?) ORDER BY timestamp DESC LIMIT ?")) {
            ps.setString(1, name); ps.setInt(2, limit);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new ViolationRecord(
                    rs.getString(1), rs.getString(2), rs.getString(3),
                    rs.getString(4), rs.getDouble(5), rs.getLong(6)));
        } catch (SQLException e) { Log.warn("getPlayerRecentViolations: " + e.getMessage()); }
        return list;
    }

    /**
     * Groups that player's rows per check, largest count first. For example, three Speed rows with
     * vl 2, 5 and 4 give a Speed summary with count 3 and maxVl 5.
     */
    public List<ViolationSummary> getPlayerViolationSummary(String name) {
        List<ViolationSummary> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT check_name,COUNT(*) AS cnt,MAX(vl) AS max_vl FROM violations " +
                        "WHERE LOWER(player_name)=LOWER(?) GROUP BY check_name ORDER BY cnt DESC")) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new ViolationSummary(rs.getString(1), rs.getInt(2), rs.getDouble(3)));
        } catch (SQLException e) { Log.warn("getPlayerViolationSummary: " + e.getMessage()); }
        return list;
    }

    /**
     * Only the first matching row is read; if several uuids share the name up to letter case, the
     * query sets no order to decide which one. Returns null when there is no match or on error.
     */
    public PlayerRecord getPlayerRecord(String name) {
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT * FROM players WHERE LOWER(player_name)=LOWER(?)")) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return new PlayerRecord(rs.getString("uuid"), rs.getString("player_name"),
                    rs.getDouble("total_vl"), rs.getInt("total_flags"),
                    rs.getLong("first_seen"), rs.getLong("last_seen"));
        } catch (SQLException e) { Log.warn("getPlayerRecord: " + e.getMessage()); }
        return null;
    }

    /**
     * Newest punishments first, at most limit rows, matched on the stored name ignoring case.
     */
    public List<PunishmentRecord> getPlayerPunishments(String name, int limit) {
        List<PunishmentRecord> list = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT check_name,action,timestamp FROM punishments " +
                        "WHERE LOWER(player_name)=LOWER(?) ORDER BY timestamp DESC LIMIT ?")) {
            ps.setString(1, name); ps.setInt(2, limit);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) list.add(new PunishmentRecord(
                    rs.getString(1), rs.getString(2), rs.getLong(3)));
        } catch (SQLException e) { Log.warn("getPlayerPunishments: " + e.getMessage()); }
        return list;
    }

    /**
     * One Statement runs four queries, and JDBC closes a statement's previous ResultSet when it
     * executes again, so each result is read fully before the next query. If a query fails
     * partway, counts already read are kept and the rest stay zero.
     */
    public GlobalStats getGlobalStats() {
        long totalViolations = 0, totalPlayers = 0, totalPunishments = 0;
        List<CheckStat> topChecks = new ArrayList<>();
        try (Statement s = conn().createStatement()) {
            ResultSet r1 = s.executeQuery("SELECT COUNT(*) FROM violations");
            if (r1.next()) totalViolations = r1.getLong(1);
            ResultSet r2 = s.executeQuery("SELECT COUNT(*) FROM players");
            if (r2.next()) totalPlayers = r2.getLong(1);
            ResultSet r3 = s.executeQuery("SELECT COUNT(*) FROM punishments");
            if (r3.next()) totalPunishments = r3.getLong(1);
            ResultSet r4 = s.executeQuery(
                    "SELECT check_name,COUNT(*) AS cnt FROM violations GROUP BY check_name ORDER BY cnt DESC LIMIT 5");
            while (r4.next()) topChecks.add(new CheckStat(r4.getString(1), r4.getInt(2)));
        } catch (SQLException e) { Log.warn("getGlobalStats: " + e.getMessage()); }
        return new GlobalStats(totalViolations, totalPlayers, totalPunishments, topChecks);
    }

    /**
     * MAX over an empty table is SQL NULL, which getLong reads as 0, the same value the error path
     * returns.
     */
    public long getLatestViolationTimestamp() {
        try (Statement s = conn().createStatement()) {
            ResultSet rs = s.executeQuery("SELECT MAX(timestamp) FROM violations");
            if (rs.next()) return rs.getLong(1);
        } catch (SQLException e) { Log.warn("getLatestTs: " + e.getMessage()); }
        return 0;
    }

    /**
     * Does nothing when no connection was opened or it is already closed, so calling it after a
     * failed initialize or a second time has no effect.
     */
    public void close() {
        try { if (connection != null && !connection.isClosed()) connection.close(); }
        catch (SQLException e) { Log.warn("DB close: " + e.getMessage()); }
    }

    // A failed initialize leaves no connection; the caller's catch then handles it like any other
    // SQL failure.
    private Connection conn() throws SQLException {
        if (connection == null) throw new SQLException("no database connection");
        return connection;
    }

    // Binds each parameter with the setter matching its runtime type, then runs the update.
    private void exec(String sql, Object... params) {
        // JDBC parameter indexes start at 1, hence i + 1 for each array slot.
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof String s)       ps.setString(i + 1, s);
                else if (params[i] instanceof Long l)    ps.setLong(i + 1, l);
                else if (params[i] instanceof Integer n) ps.setInt(i + 1, n);
                else if (params[i] instanceof Double d)  ps.setDouble(i + 1, d);
                else ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            // The first 30 characters of the SQL identify which statement failed without printing
            // all of it.
            Log.warn("exec failed [" + sql.substring(0, 30) + "]: " + e.getMessage());
        }
    }
}
