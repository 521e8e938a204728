/*
 * Runs a local HTTP endpoint as the webhook, captures each POST body, and compares the body's JSON
 * content field with the expected text. One test raises an alt notice by joining a second account
 * from the first one's address. The other sends directly through the plugin's DiscordWebhook with
 * no URL, an unreachable URL, a malformed URL and a working URL. Only the last of those sends may
 * reach the endpoint.
 */
package dev.sentinel.net;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.sentinel.Harness;
import dev.sentinel.util.JsonParse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordWebhookTest {

    @TempDir Path dir;
    private HttpServer hook;
    /**
     * Filled on the server's handler thread and read by the tests with timed polls.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    @BeforeEach
    void webhook() throws Exception {
        // A new server is created before each test and stopped after it, so each test gets its own
        // port and an empty queue.
        hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.sendResponseHeaders(204, -1);
            ex.close();
            // Queued only after the exchange is closed, so the sender's request has completed
            // before the test sees the body.
            posts.add(body);
        });
        hook.start();
    }

    @AfterEach
    void close() {
        hook.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook";
    }

    private static String content(String body) {
        // A null body passes through as null, so a missing post shows up in assertEquals as null
        // rather than as a parse failure.
        return body == null ? null : (String) JsonParse.object(body).get("content");
    }

    /** The ALT notice (alts.notify-discord) reaches the webhook as Discord "content". */
    @Test
    void altNoticeIsPostedToTheWebhook() throws Exception {
        Harness h = Harness.start(dir, Map.of("discord.webhook-url", url(), "alts.notify-discord", true));
        try {
            var alice = h.host.join("Alice", "198.51.100.4", "vanilla");
            // Alice's link is written on the record store's thread; Bob's pre-login reads it at once.
            h.await(() -> !h.plugin.records().ipKeysForUuid(alice.getUniqueId()).isEmpty());
            h.host.join("Bob", "198.51.100.4", "vanilla");
            // Allows up to 5 seconds for the notice to reach the endpoint.
            String body = posts.poll(5, TimeUnit.SECONDS);
            assertNotNull(body, "nothing posted");
            assertTrue(content(body).startsWith("ALT? Bob shares an IP with Alice"), body);
        } finally {
            h.stop();
        }
    }

    /** No URL: nothing is sent; a dead or malformed URL: send still returns quietly. */
    @Test
    void sendNeverThrowsAndNeedsAUrl() throws Exception {
        Harness h = Harness.start(dir);
        try {
            DiscordWebhook discord = h.plugin.discord();
            discord.send("⚠ **Kick** Alice — suspicious activity");
            // Loopback port 1, where nothing in this test listens, followed by a string that is
            // not a URL. Both sends must return without throwing.
            h.plugin.getConfig().set("discord.webhook-url", "http://127.0.0.1:1/closed");
            assertDoesNotThrow(() -> discord.send("x"));
            h.plugin.getConfig().set("discord.webhook-url", "not a url");
            assertDoesNotThrow(() -> discord.send("x"));
            h.plugin.getConfig().set("discord.webhook-url", url());
            discord.send("⛔ **Ban** Bob — Hacking · appeal AB12");
            // Only the send made with the working URL arrives, with its text unchanged in content.
            assertEquals("⛔ **Ban** Bob — Hacking · appeal AB12", content(posts.poll(5, TimeUnit.SECONDS)));
            // A 200 ms wait confirms that no second post follows, neither the URL-less send nor a
            // delayed earlier one.
            assertNull(posts.poll(200, TimeUnit.MILLISECONDS), "the URL-less send was posted");
        } finally {
            h.stop();
        }
    }
}
