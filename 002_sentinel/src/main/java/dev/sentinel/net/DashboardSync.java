package dev.sentinel.net;

import dev.sentinel.Sentinel;
import dev.sentinel.api.event.SentinelAlertEvent;
import dev.sentinel.core.PlayerData;
import dev.sentinel.util.Json;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server → dashboard leg (Ultimate); {@link CommandChannel} is the way back. On a timer it
 * posts the server's state to {@code dashboard-sync.url} (the portal's ingest endpoint) with the
 * {@code dashboard-sync.key} as a Bearer token:
 * <pre>{"action":"ingest","server":{…},"players":[…],"alerts":[…],"console":[…]}</pre>
 * {@code alerts} are the staff alerts raised since the previous post; {@code console} (Sentinel's
 * own console lines since the previous post) is only sent while
 * {@code dashboard-sync.include-console} is on. The snapshot is taken on the main thread and
 * posted without blocking it.
 */
public final class DashboardSync implements Listener {

    /** First post 5 s after start, then every 15 s (20 ticks a second). */
    private static final long FIRST_DELAY_TICKS = 100L;
    private static final long PERIOD_TICKS = 300L;
    /** Alerts and console lines kept between posts; older ones are dropped first. */
    private static final int BUFFER_CAP = 200;

    private final Sentinel plugin;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private final Deque<String> alerts = new ArrayDeque<>();
    private final Deque<String> console = new ArrayDeque<>();
    private final ConsoleTap consoleTap = new ConsoleTap();
    private BukkitTask task;
    private volatile boolean running;
    private volatile boolean posting;
    private volatile boolean failing;

    public DashboardSync(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** Sync needs the switch and a key; unlike the command channel, remote-actions plays no part. */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("dashboard-sync.enabled", false)
                && !plugin.getConfig().getString("dashboard-sync.key", "").isBlank();
    }

    public void start() {
        if (task != null || !enabled()) return;
        running = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().addHandler(consoleTap);
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::push, FIRST_DELAY_TICKS, PERIOD_TICKS);
        plugin.getLogger().info("[dashboard] Sync enabled — posting server state every " + PERIOD_TICKS / 20 + "s.");
    }

    /** Safe when never started. */
    public void stop() {
        running = false;
        if (task != null) task.cancel();
        task = null;
        plugin.getLogger().removeHandler(consoleTap);
    }

    /** Main thread: snapshot now, post in the background. A post still in flight skips this round. */
    private void push() {
        if (posting) return;
        String key = plugin.getConfig().getString("dashboard-sync.key", "").trim();
        if (key.isBlank()) return;
        String url = plugin.getConfig().getString("dashboard-sync.url", "https://www.portal.example/api/ingest");
        boolean withConsole = plugin.getConfig().getBoolean("dashboard-sync.include-console", true);

        Json server = new Json()
                .put("version", plugin.getDescription().getVersion())
                .put("tier", plugin.license().tier().name())
                .put("tps", Math.round(plugin.ticks().tps() * 10.0) / 10.0)
                .put("online", plugin.getServer().getOnlinePlayers().size())
                .put("checks", plugin.checks().getChecks().size())
                .put("time", System.currentTimeMillis());
        StringBuilder players = new StringBuilder("[");
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            PlayerData d = plugin.playerData().getIfPresent(p.getUniqueId());
            if (players.length() > 1) players.append(',');
            players.append(new Json().put("name", p.getName()).put("uuid", p.getUniqueId().toString())
                    .put("suspicion", d == null ? 0.0 : Math.round(d.suspicion * 10.0) / 10.0)
                    .put("ping", p.getPing())
                    .put("brand", p.getClientBrandName() == null ? "" : p.getClientBrandName())
                    .put("world", p.getWorld().getName()).toString());
        }
        players.append(']');

        Json body = new Json().put("action", "ingest");
        body.putRaw("server", server.toString());
        body.putRaw("players", players.toString());
        body.putRaw("alerts", drain(alerts));
        // With include-console off the captured lines are still drained, so nothing piles up.
        String lines = drain(console);
        if (withConsole) body.putRaw("console", lines);

        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(12))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + key)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            posting = true;
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).whenComplete((resp, err) -> {
                posting = false;
                boolean ok = err == null && resp.statusCode() / 100 == 2;
                // One warning when sync starts failing, one line when it recovers.
                if (!ok && !failing) {
                    plugin.getLogger().warning("[dashboard] sync post failed: "
                            + (err != null ? err.getMessage() : "HTTP " + resp.statusCode()));
                } else if (ok && failing) {
                    plugin.getLogger().info("[dashboard] sync restored.");
                }
                failing = !ok;
            });
        } catch (RuntimeException e) {
            posting = false;
            plugin.getLogger().warning("[dashboard] sync not sent: " + e.getMessage());
        }
    }

    /** Empties a buffer into a JSON array of its (already serialised) entries. */
    private static String drain(Deque<String> buffer) {
        StringBuilder sb = new StringBuilder("[");
        synchronized (buffer) {
            String s;
            while ((s = buffer.pollFirst()) != null) {
                if (sb.length() > 1) sb.append(',');
                sb.append(s);
            }
        }
        return sb.append(']').toString();
    }

    private static void add(Deque<String> buffer, String entry) {
        synchronized (buffer) {
            if (buffer.size() >= BUFFER_CAP) buffer.pollFirst();
            buffer.addLast(entry);
        }
    }

    /** Collects every staff alert Sentinel raises (listening only once started). */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAlert(SentinelAlertEvent e) {
        if (!running) return;
        add(alerts, new Json().put("time", System.currentTimeMillis()).put("kind", e.getKind().name())
                .put("id", e.getAlertId())
                .put("player", e.getPlayer() == null ? "" : e.getPlayer().getName())
                .put("detail", e.getDetail().replaceAll("<[^>]*>", "")).toString());
    }

    /** Collects the lines Sentinel writes to the console through its logger. */
    private final class ConsoleTap extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord r) {
            if (!running || r == null) return;
            String msg = formatter.formatMessage(r);
            add(console, new Json().put("time", r.getMillis()).put("level", r.getLevel().getName())
                    .put("line", msg == null ? "" : msg).toString());
        }

        @Override
        public void flush() { }

        @Override
        public void close() { }
    }
}
