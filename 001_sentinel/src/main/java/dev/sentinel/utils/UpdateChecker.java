/*
 * The run method reads the URL from the config, has fetchLatest make one GET request for the
 * body's first line, and passes that line and the running version to compare. The sign of
 * compare's result chooses between the update warning and the up-to-date message. Every failure
 * path ends in run's catch and becomes a warning in the log.
 */
package dev.sentinel.utils;

import dev.sentinel.SentinelAI;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Runs once at enable on the async pool. Reads the latest published version (the first line of
 * the body at general.update-url) and compares it with {@link SentinelAI#VERSION}. An empty URL
 * means no check. Timeouts are short and every failure is logged, never thrown.
 */
public class UpdateChecker implements Runnable {

    private static final int TIMEOUT_MS = 3000;

    private final SentinelAI plugin;

    public UpdateChecker(SentinelAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        try {
            // Trimming makes a URL of only spaces count as unset.
            String url = plugin.getConfig().getString("general.update-url", "").trim();
            if (url.isEmpty()) {
                Log.debug("Update check skipped: no general.update-url set.");
                return;
            }
            String latest = fetchLatest(url);
            if (latest.isEmpty()) {
                Log.warn("Update check: empty answer from " + url);
            } else if (compare(latest, SentinelAI.VERSION) > 0) {
                Log.warn("A new SentinelAI version is available: " + latest + " (running " + SentinelAI.VERSION + ").");
            } else {
                Log.info("SentinelAI is up to date (v" + SentinelAI.VERSION + ").");
            }
        } catch (Exception e) {
            // Catches bad URLs, timeouts, non-200 answers and number parse failures alike.
            Log.warn("Update check failed: " + e);
        }
    }

    private static String fetchLatest(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
        // Both timeouts must be set before getResponseCode, which opens the connection.
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        con.setRequestProperty("User-Agent", "SentinelAI/" + SentinelAI.VERSION);
        try {
            int code = con.getResponseCode();
            if (code != 200) throw new IllegalStateException("HTTP " + code);
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
                String line = in.readLine();
                // An empty body makes readLine return null, which is reported upstream as an empty
                // answer.
                return line == null ? "" : line.trim();
            }
        } finally {
            // Runs on success and on the non-200 throw alike.
            con.disconnect();
        }
    }

    /** Compares dotted versions part by part as numbers: 1.10.0 is newer than 1.9.3. */
    static int compare(String a, String b) {
        // A leading v is dropped and dots and hyphens both split, so "v1.2-beta" gives 1, 2, beta.
        String[] pa = a.replaceFirst("^[vV]", "").split("[.-]");
        String[] pb = b.replaceFirst("^[vV]", "").split("[.-]");
        // Missing parts count as 0, so "1.2" and "1.2.0" compare equal.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    private static int leadingNumber(String part) {
        // Keeps only leading digits: "3rc1" gives 3 and "beta" gives 0. A digit run too long for
        // an int throws, and run logs that.
        String digits = part.replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
