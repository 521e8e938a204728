/*
 * Starts a DashboardSync against a local HTTP server that captures each post's Authorization
 * header and body. The first post must carry the bearer key, the joined player, and the broadcast
 * alert with its markup tags removed. It must also leave out the console section while
 * include-console is false. The test then turns include-console on while the sync is running, logs
 * a line, and expects a later post to contain it. The setting therefore has to take effect without
 * rebuilding the sync.
 */
package dev.sentinel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.util.JsonParse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ultimate: built and started the way activateRuntime does, posting to a portal on 127.0.0.1. */
class DashboardSyncTest {

    @TempDir Path dir;

    @Test
    void postsStateWithTheBearerKeyAndConsoleOnlyWhenIncluded() throws Exception {
        BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/api/ingest", ex -> {
            // The header and body are read before the reply is sent, because the exchange is
            // closed right after.
            String[] post = {ex.getRequestHeaders().getFirst("Authorization"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)};
            // Status 204 with length -1 sends no response body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
            posts.add(post);
        });
        portal.start();
        Harness h = Harness.start(dir, Map.of("dashboard-sync.enabled", true, "dashboard-sync.key", "key-123",
                "dashboard-sync.url", "http://127.0.0.1:" + portal.getAddress().getPort() + "/api/ingest",
                "dashboard-sync.include-console", false));
        DashboardSync sync = new DashboardSync(h.plugin);
        try {
            assertTrue(sync.enabled());
            sync.start();
            h.host.join("Alice", "203.0.113.7", "vanilla");
            h.plugin.alerts().broadcast("<yellow>[dupe?]</yellow> Alice is recycling a container", false);

            String[] first = next(h, posts);
            assertEquals("Bearer key-123", first[0]);
            Map<String, Object> body = JsonParse.object(first[1]);
            assertTrue(first[1].contains("\"name\":\"Alice\""), first[1]);
            assertEquals("[dupe?] Alice is recycling a container", ((Map<?, ?>) ((List<?>) body.get("alerts")).get(0)).get("detail"));
            // Checks that the key is absent, not merely empty, while include-console is false.
            assertFalse(body.containsKey("console"), "include-console is off");

            // Changed on the live config after start(), without restarting the sync.
            h.plugin.getConfig().set("dashboard-sync.include-console", true);
            h.plugin.getLogger().info("console line for the portal");
            String[] second = next(h, posts);
            assertTrue(second[1].contains("console line for the portal"), second[1]);
        } finally {
            sync.stop();
            h.stop();
            portal.stop(0);
        }
    }

    /** Steps the server clock (the sync timer is tick-driven) until the portal has a post. */
    private static String[] next(Harness h, BlockingQueue<String[]> posts) throws InterruptedException {
        // Runs up to 50 rounds of 20 ticks with a 30 ms wait each and returns the first post seen.
        // If none arrives, a final 2-second wait allows for a post still in flight before the test
        // fails.
        for (int i = 0; i < 50; i++) {
            h.host.tick(20);
            String[] p = posts.poll(30, TimeUnit.MILLISECONDS);
            if (p != null) return p;
        }
        String[] p = posts.poll(2, TimeUnit.SECONDS);
        assertNotNull(p, "no post reached the portal");
        return p;
    }
}
