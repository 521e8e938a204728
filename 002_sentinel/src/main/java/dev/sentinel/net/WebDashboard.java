package dev.sentinel.net;

import dev.sentinel.Sentinel;
import dev.sentinel.ai.AiEngine;
import dev.sentinel.store.RecordStore;
import dev.sentinel.util.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Embedded web dashboard (Ultimate). A small read-only HTTP server inside the plug-in that serves,
 * as JSON, what the rest of Sentinel prepares for it:
 * <ul>
 *   <li>{@code /api/intelligence} — {@code AiEngine.exportJson()}, the payload {@code /ac ai export}
 *       writes to disk;</li>
 *   <li>{@code /api/players?limit=n}, {@code /api/player?name=x} and {@code /api/summary?hours=h}
 *       — the record store (players, their clips, the daily summary);</li>
 *   <li>{@code /api/replay?id=n} — one replay clip in the {@code /ac replay export} layout, for the
 *       web viewer.</li>
 * </ul>
 *
 * <p>Off unless {@code dashboard.enabled}; binds to {@code dashboard.bind-address} (default
 * 127.0.0.1, so only the machine itself can reach it) on {@code dashboard.port}. Stored IP
 * addresses are never served.
 */
public final class WebDashboard {

    private final Sentinel plugin;
    private HttpServer server;
    private ExecutorService pool;

    public WebDashboard(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** Starts the server when {@code dashboard.enabled} is true; a second call does nothing. */
    public synchronized void start() {
        if (server != null || !plugin.getConfig().getBoolean("dashboard.enabled", false)) return;
        String bind = plugin.getConfig().getString("dashboard.bind-address", "127.0.0.1");
        int port = plugin.getConfig().getInt("dashboard.port", 8765);
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(bind, port), 0);
            s.createContext("/", this::handle);
            pool = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "sentinel-dashboard");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            server = s;
            plugin.getLogger().info("Web dashboard listening on http://" + bind + ":" + s.getAddress().getPort() + "/");
        } catch (IOException | RuntimeException e) {
            if (pool != null) pool.shutdownNow();
            pool = null;
            plugin.getLogger().severe("Web dashboard failed to start on " + bind + ":" + port + " — " + e.getMessage());
        }
    }

    /** Safe to call when the server never started. */
    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
        server = null;
        pool = null;
    }

    // ---------------- routing ----------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                reply(ex, 405, error("GET only"));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (path.equals("/")) {
                send(ex, 200, "text/html; charset=utf-8", INDEX);
                return;
            }
            if (path.equals("/api/intelligence")) {
                intelligence(ex);
                return;
            }
            RecordStore store = plugin.records();
            if (!path.startsWith("/api/")) {
                reply(ex, 404, error("not found"));
            } else if (store == null) {
                reply(ex, 503, error("record store unavailable"));
            } else {
                switch (path) {
                    case "/api/players" -> reply(ex, 200, players(store, intOf(q.get("limit"), 100)));
                    case "/api/player" -> player(ex, store, q.getOrDefault("name", ""));
                    case "/api/replay" -> replay(ex, store, intOf(q.get("id"), -1));
                    case "/api/summary" -> reply(ex, 200, summary(store, intOf(q.get("hours"), 24)));
                    default -> reply(ex, 404, error("not found"));
                }
            }
        } catch (RuntimeException e) {
            plugin.getLogger().warning("[dashboard] " + ex.getRequestURI() + " failed: " + e.getMessage());
            reply(ex, 500, error("internal error"));
        } finally {
            ex.close();
        }
    }

    /** The AI export touches players and the world, so it is built on the main thread. */
    private void intelligence(HttpExchange ex) throws IOException {
        AiEngine ai = plugin.ai();
        if (ai == null) {
            reply(ex, 503, error("AI layer not running"));
            return;
        }
        CompletableFuture<String> json = new CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try { json.complete(ai.exportJson()); } catch (Throwable t) { json.completeExceptionally(t); }
        });
        try {
            reply(ex, 200, json.get(10, TimeUnit.SECONDS));
        } catch (Exception e) {
            reply(ex, 503, error("server busy, try again"));
        }
    }

    private static String players(RecordStore store, int limit) {
        StringBuilder sb = new StringBuilder("[");
        List<RecordStore.Record> rows = store.recent(Math.max(1, Math.min(limit, 1000)));
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(record(rows.get(i)));
        }
        return sb.append(']').toString();
    }

    private void player(HttpExchange ex, RecordStore store, String name) throws IOException {
        RecordStore.Record r = name.isBlank() ? null : store.lookupByName(name);
        if (r == null) {
            reply(ex, 404, error("no record for " + name));
            return;
        }
        StringBuilder clips = new StringBuilder("[");
        List<RecordStore.ReplayMeta> metas = store.recentReplays(UUID.fromString(r.uuid), 50);
        for (int i = 0; i < metas.size(); i++) {
            RecordStore.ReplayMeta m = metas.get(i);
            if (i > 0) clips.append(',');
            clips.append(new Json().put("id", m.id).put("seq", m.seq).put("time", m.time)
                    .put("check", nz(m.checkId)).put("detail", nz(m.detail)).put("frames", m.frames).toString());
        }
        Json j = new Json();
        j.putRaw("record", record(r));
        j.putRaw("replays", clips.append(']').toString());
        reply(ex, 200, j.toString());
    }

    /** Same layout as {@code /ac replay export}: clip metadata with the stored frames under "data". */
    private static void replay(HttpExchange ex, RecordStore store, int id) throws IOException {
        RecordStore.ReplayClip c = id < 0 ? null : store.getReplay(id);
        if (c == null) {
            reply(ex, 404, error("no replay #" + id));
            return;
        }
        Json j = new Json().put("id", c.id).put("player", nz(c.name)).put("uuid", nz(c.uuid))
                .put("check", nz(c.checkId)).put("detail", nz(c.detail)).put("time", c.time)
                .put("frames", c.frames);
        j.putRaw("data", c.data == null || c.data.isBlank() ? "[]" : c.data);
        reply(ex, 200, j.toString());
    }

    private static String summary(RecordStore store, int hours) {
        int h = Math.max(1, hours);
        RecordStore.DailySummary s = store.dailySummary(System.currentTimeMillis() - h * 3_600_000L);
        StringBuilder top = new StringBuilder("[");
        List<RecordStore.Record> rows = store.topSuspicion(5);
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) top.append(',');
            top.append(new Json().put("name", nz(rows.get(i).name)).put("peakSuspicion", rows.get(i).peakSuspicion).toString());
        }
        Json j = new Json().put("hours", h).put("playersActive", s.playersActive)
                .put("kicks", s.kicks).put("tempbans", s.tempbans).put("bans", s.bans)
                .put("currentlyBanned", s.currentlyBanned).put("topReason", nz(s.topReason))
                .put("topReasonCount", s.topReasonCount);
        j.putRaw("topSuspicion", top.append(']').toString());
        return j.toString();
    }

    /** One players row; the stored last IP is deliberately left out. */
    private static String record(RecordStore.Record r) {
        return new Json().put("name", nz(r.name)).put("uuid", nz(r.uuid)).put("status", nz(r.status))
                .put("brand", nz(r.brand)).put("alerts", r.alertCount).put("peakSuspicion", r.peakSuspicion)
                .put("banCode", nz(r.banCode)).put("banReason", nz(r.banReason)).put("banExpires", r.banExpires)
                .put("firstSeen", r.firstSeen).put("lastSeen", r.lastSeen).toString();
    }

    // ---------------- plumbing ----------------

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message) {
        return new Json().put("error", message).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static int intOf(String s, int def) {
        try { return s == null ? def : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** A bare page that lists the endpoints and shows the newest players. */
    private static final String INDEX = """
            <!doctype html><html><head><meta charset="utf-8"><title>Sentinel dashboard</title></head>
            <body style="font-family:sans-serif">
            <h1>Sentinel</h1>
            <p><a href="/api/summary">summary</a> · <a href="/api/players">players</a> ·
            <a href="/api/intelligence">AI intelligence</a> · player: /api/player?name=… · clip: /api/replay?id=…</p>
            <table id="p" border="1" cellpadding="4"><tr><th>name</th><th>status</th><th>alerts</th>
            <th>peak suspicion</th><th>last seen</th></tr></table>
            <script>
            fetch('/api/players?limit=50').then(r => r.json()).then(rows => rows.forEach(p => {
              const tr = document.getElementById('p').insertRow();
              [p.name, p.status, p.alerts, p.peakSuspicion.toFixed(0), new Date(p.lastSeen).toLocaleString()]
                .forEach(v => tr.insertCell().textContent = v);
            }));
            </script></body></html>
            """;
}
