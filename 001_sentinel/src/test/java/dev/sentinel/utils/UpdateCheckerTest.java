/*
 * Serves a version string from a JDK HttpServer on the loopback address and starts the plugin with
 * general.update-url pointing at it, then waits for the console line that reports a newer version,
 * an up-to-date version or a failure. The status and body fields are volatile because the server's
 * handler thread reads them while the test changes them between runs, and requests counts how
 * often the endpoint was hit. A last test calls the version comparison directly.
 */
package dev.sentinel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.sentinel.Harness;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update check at enable, against a version server on 127.0.0.1 given by general.update-url. */
class UpdateCheckerTest {

    @TempDir Path dir;
    HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    volatile int status = 200;
    volatile String body = "1.3.0\n";

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system choose a free port; url() reads the actual one back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest", ex -> {
            requests.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // Sends the given status with the exact body length, so even a 500 reply carries the
            // body.
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void close() {
        server.stop(0);
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/latest";
    }

    /**
     * Starts the plugin, waits up to 5 s of ticking for the line, and stops the server even when
     * the wait fails.
     */
    boolean runs(Map<String, Object> cfg, String expected) {
        Harness h = Harness.start(dir, cfg);
        try {
            return h.awaitOut(expected);
        } finally {
            h.stop();
        }
    }

    @Test
    void reportsNewerSameOrFailedFromTheConfiguredUrl() {
        // The default body ends with a newline, which the check is expected to drop before
        // comparing with 1.2.0.
        assertTrue(runs(Map.of("general.update-url", url()), "A new SentinelAI version is available: 1.3.0 (running 1.2.0)."));
        body = "1.2.0";
        assertTrue(runs(Map.of("general.update-url", url()), "SentinelAI is up to date (v1.2.0)."));
        status = 500;
        assertTrue(runs(Map.of("general.update-url", url()), "Update check failed: java.lang.IllegalStateException: HTTP 500"));
        // Port 1 on the loopback address refuses the connection, so this fourth run never reaches
        // the test server and the request count stays at 3.
        assertTrue(runs(Map.of("general.update-url", "http://127.0.0.1:1/none"), "Update check failed: java.net.ConnectException"));
        assertEquals(3, requests.get());
    }

    @Test
    void noRequestWithAnEmptyUrlOrTheCheckerOff() {
        Harness h = Harness.start(dir);
        h.stop();
        // The first start uses the config defaults with no URL; the second sets a URL but turns
        // the checker off, so neither may send a request or print a result.
        Harness off = Harness.start(dir, Map.of("general.update-url", url(), "general.update-checker", false));
        off.stop();
        assertEquals(0, requests.get());
        assertFalse(off.printed("Update check") || off.printed("up to date") || off.printed("version is available"));
    }

    @Test
    void versionsCompareNumerically() {
        // Parts compare as numbers, so 10 ranks above 9; a leading v is ignored, a missing part
        // equals 0, and 1.2.1-beta still ranks above 1.2.0.
        assertTrue(UpdateChecker.compare("1.10.0", "1.9.3") > 0);
        assertEquals(0, UpdateChecker.compare("v1.2.0", "1.2"));
        assertTrue(UpdateChecker.compare("1.2.0", "1.2.1-beta") < 0);
    }
}
