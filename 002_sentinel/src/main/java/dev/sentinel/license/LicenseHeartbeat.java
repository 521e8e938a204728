/*
 * Periodically asks a remote endpoint whether the activated license serial is revoked, and records
 * the answer as a revocation flag through the plugin's license manager. start schedules
 * asynchronous checks, and safeCheck drops every error. check posts the serial and accepts only a
 * 200 reply whose payload carries a valid detached signature and matches the local serial, then
 * writes or clears the flag.
 */
package dev.sentinel.license;

import dev.sentinel.Sentinel;
import dev.sentinel.util.JsonParse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class LicenseHeartbeat {

    private final Sentinel plugin;
    private volatile boolean started;

    public LicenseHeartbeat(Sentinel plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("license.revocation-check.enabled", false);
    }

    public void start() {
        // The started flag stops repeated calls from scheduling duplicate timers; a check also
        // needs the feature enabled and a license already activated.
        if (started || !enabled() || !plugin.license().isActivated()) return;
        this.started = true;

        // Clamped to at least 1 hour; the default 24 gives 24 * 3600 * 20 = 1,728,000 ticks.
        long hours = Math.max(1, plugin.getConfig().getLong("license.revocation-check.interval-hours", 24));
        // Interval converted to server ticks (20 per second).
        long period = hours * 60L * 60L * 20L;
        // A one-off check runs 1200 ticks (one minute) after start, because the repeating timer's
        // first run waits a full period.
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, this::safeCheck, 20L * 60);
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::safeCheck, period, period);
    }

    private void safeCheck() {
        try {
            check();
        } catch (Throwable ignored) {
        }
    }

    private void check() {
        String serial = plugin.license().serial();
        if (serial == null || serial.isEmpty()) return;
        String url = plugin.getConfig().getString("license.revocation-check.url",
                "https://licensing.example/api/license-status");

        // Removing everything but letters, digits and hyphens keeps the serial from breaking this
        // hand-built JSON string.
        String reqBody = "{\"serial\":\"" + serial.replaceAll("[^A-Za-z0-9-]", "") + "\"}";

        HttpResponse<String> resp;
        try {
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("content-type", "application/json")
                    .header("user-agent", "Sentinel-Licence/1")
                    .POST(HttpRequest.BodyPublishers.ofString(reqBody))
                    .build();
            resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            return;
        }
        if (resp.statusCode() != 200) return;

        Map<String, Object> j = JsonParse.object(resp.body());
        if (j == null) return;
        Object payloadO = j.get("payload");
        Object sigO = j.get("sig");
        if (!(payloadO instanceof String) || !(sigO instanceof String)) return;
        String payload = (String) payloadO;
        byte[] sig;
        try {
            sig = Base64.getDecoder().decode((String) sigO);
        } catch (IllegalArgumentException e) {
            return;
        }

        // The signature covers the payload's UTF-8 bytes and is checked before any field is read,
        // so an unsigned or altered reply changes nothing.
        if (!plugin.license().verifyDetached(payload.getBytes(StandardCharsets.UTF_8), sig)) return;

        Map<String, String> f = parsePayload(payload);
        String signedSerial = f.get("serial");
        // The signed serial must equal the local one exactly, so a valid reply for a different
        // license is ignored.
        if (signedSerial == null || !signedSerial.equals(serial)) return;

        // The default 14 days becomes 14 * 86,400,000 = 1,209,600,000 ms.
        long maxAgeMs = Math.max(1, plugin.getConfig().getLong("license.revocation-check.max-age-days", 14)) * 86_400_000L;
        try {
            long ts = Long.parseLong(f.getOrDefault("ts", "0"));
            // A ts of 0, or a missing or unparseable one, skips the age check instead of rejecting
            // the reply.
            if (ts > 0 && System.currentTimeMillis() - ts > maxAgeMs) return;
        } catch (NumberFormatException ignored) {
        }

        // Only "true" in any letter case counts as revoked; the flag is written only when absent
        // and is cleared by a later non-revoked reply.
        boolean revoked = "true".equalsIgnoreCase(f.get("revoked"));
        if (revoked) {
            if (!plugin.license().revocationFlagPresent()) {
                plugin.license().writeRevocationFlag("subscription-cancelled");
                plugin.getLogger().warning("Licence revocation confirmed by the backend (subscription cancelled). "
                        + "Sentinel will start in FREE mode on the next restart. If this is wrong, resubscribe "
                        + "or disable license.revocation-check.enabled.");
            }
        } else if (plugin.license().revocationFlagPresent()) {
            plugin.license().clearRevocationFlag();
            plugin.getLogger().info("Licence confirmed active — cleared a stale revocation flag.");
        }
    }

    /**
     * Splits semicolon-separated key=value pairs and trims both sides. Parts without '=' or
     * starting with it are dropped, and a repeated key keeps its last value; "serial=AB;
     * revoked=true" gives serial=AB and revoked=true.
     */
    private static Map<String, String> parsePayload(String payload) {
        Map<String, String> out = new HashMap<>();
        for (String part : payload.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return out;
    }
}
