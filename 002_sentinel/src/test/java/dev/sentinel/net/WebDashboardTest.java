/*
 * Starts a WebDashboard on a free local port and queries it with the JDK HttpClient. The first
 * test saves a replay clip for a joined player and waits for the player record. It then checks the
 * players list without the stored IP, the clip by id, a 404 for the next id, and the player
 * detail. The second test checks that start opens no listener without dashboard.enabled, and that
 * stop before start and a repeated stop do not throw.
 */
package dev.sentinel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ultimate: built and started the way activateRuntime does on an Ultimate licence. */
class WebDashboardTest {

    @TempDir Path dir;
    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<String> get(int port, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Binds port 0 to get a port from the system, then closes the socket so the dashboard can bind
     * that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test
    void servesRecordsAndReplayClips() throws Exception {
        int port = freePort();
        Harness h = Harness.start(dir, Map.of("dashboard.enabled", true, "dashboard.port", port));
        WebDashboard web = new WebDashboard(h.plugin);
        try {
            web.start();
            Player alice = h.host.join("Alice", "203.0.113.7", "vanilla");
            CompletableFuture<Integer> saved = new CompletableFuture<>();
            // The last argument is the completion callback, which fills the future with the id the
            // store assigned to the clip.
            h.plugin.records().saveReplay(alice.getUniqueId(), "Alice", "speed-a", "moved too fast", 1,
                    "[{\"tick\":7}]", 25, saved::complete);
            int id = saved.get(5, TimeUnit.SECONDS);
            // Waits for Alice's record, so /api/players can list her.
            h.await(() -> h.plugin.records().lookupByName("Alice") != null);

            HttpResponse<String> players = get(port, "/api/players");
            assertEquals(200, players.statusCode());
            assertTrue(players.body().contains("\"name\":\"Alice\""), players.body());
            assertFalse(players.body().contains("203.0.113.7"), "stored IPs must not be served");

            HttpResponse<String> clip = get(port, "/api/replay?id=" + id);
            assertTrue(clip.body().contains("\"check\":\"speed-a\"") && clip.body().contains("\"data\":[{\"tick\":7}]"), clip.body());
            // Only one clip was saved, so id + 1 has no clip and must return 404.
            assertEquals(404, get(port, "/api/replay?id=" + (id + 1)).statusCode());
            assertTrue(get(port, "/api/player?name=Alice").body().contains("\"check\":\"speed-a\""));
        } finally {
            web.stop();
            h.stop();
        }
    }

    @Test
    void staysOffUntilEnabledAndStopsSafely() throws Exception {
        int port = freePort();
        // dashboard.enabled is left out here, so the dashboard stays off.
        Harness h = Harness.start(dir, Map.of("dashboard.port", port));
        try {
            WebDashboard web = new WebDashboard(h.plugin);
            // Calls stop before start, which must not throw.
            web.stop();
            web.start();
            // HttpClient.send throws IOException when nothing accepts the connection, which shows
            // that start opened no listener.
            assertThrows(IOException.class, () -> get(port, "/"));
            web.stop();
        } finally {
            h.stop();
        }
    }
}
