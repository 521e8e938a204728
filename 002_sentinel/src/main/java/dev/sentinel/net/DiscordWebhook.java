package dev.sentinel.net;

import dev.sentinel.Sentinel;
import dev.sentinel.util.Json;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Posts plain-text notices (punishments, dashboard actions, ALT notices) to a Discord webhook.
 *
 * <p>The webhook URL is the {@code discord.webhook-url} setting; while it is blank nothing is
 * sent. {@link #send} is called from the main thread and from the async pre-login thread, so it
 * only queues the request and returns: it never blocks and never throws.
 */
public final class DiscordWebhook {

    /** Discord refuses message content longer than this. */
    private static final int MAX_CONTENT = 2000;

    private final Sentinel plugin;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    public DiscordWebhook(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** Queues {@code text} (Discord markdown) for the configured webhook; no URL, no post. */
    public void send(String text) {
        try {
            // Read on every call, so setting the URL and /ac reload is enough to start posting.
            String url = plugin.getConfig().getString("discord.webhook-url", "");
            if (text == null || url == null || url.isBlank()) return;
            String content = text.length() > MAX_CONTENT ? text.substring(0, MAX_CONTENT - 1) + "…" : text;
            HttpRequest req = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Sentinel-Webhook/1")
                    .POST(HttpRequest.BodyPublishers.ofString(new Json().put("content", content).toString()))
                    .build();
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).whenComplete((resp, err) -> {
                if (err != null) {
                    plugin.getLogger().warning("[discord] webhook post failed: " + err.getMessage());
                } else if (resp.statusCode() / 100 != 2) {
                    plugin.getLogger().warning("[discord] webhook answered HTTP " + resp.statusCode());
                }
            });
        } catch (RuntimeException e) {
            // A malformed URL (or anything else) is reported, never thrown at the caller.
            plugin.getLogger().warning("[discord] webhook not sent: " + e.getMessage());
        }
    }
}
