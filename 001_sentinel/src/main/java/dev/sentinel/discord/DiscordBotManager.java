/*
 * Runs the plugin's Discord bot: start reads the discord settings, builds a JDA client on the
 * plugin's async pool, then registers slash commands and posts an online embed. Shutdown posts an
 * offline embed and closes the client. The generation counter ties the two together, so a build
 * that finishes after shutdown or reload closes itself instead of being kept. Alerts, punishments,
 * bot-attack notices and presence updates all pass through isReady, so they are dropped quietly
 * while the bot is disabled, still connecting or offline. The colour constants are shared with the
 * slash command classes, which colour their replies with them.
 */
package dev.sentinel.discord;

import dev.sentinel.SentinelAI;
import dev.sentinel.discord.commands.DiscordCommandHandler;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.JDABuilder;
import dev.sentinel.libs.jda.api.OnlineStatus;
import dev.sentinel.libs.jda.api.entities.Activity;
import dev.sentinel.libs.jda.api.entities.channel.concrete.TextChannel;
import dev.sentinel.libs.jda.api.requests.GatewayIntent;
import dev.sentinel.libs.jda.api.utils.cache.CacheFlag;
import dev.sentinel.utils.Log;

import java.util.EnumSet;

import org.bukkit.Bukkit;

/**
 * ═══════════════════════════════════════════════════════════════
 * DiscordBotManager — Embedded JDA Discord bot lifecycle manager
 * ═══════════════════════════════════════════════════════════════
 *
 * Manages starting, stopping, and messaging via JDA embedded inside
 * the plugin.
 */
public class DiscordBotManager {

    private final SentinelAI plugin;

    /**
     * Set only by the async build in start, once the client is ready and its generation is still
     * current; isReady also checks its status, so a client that has been shut down stops every
     * send.
     */
    private JDA jda;
    /**
     * Read fresh from the config on each start; an empty alert ID turns alert sends into no-ops.
     */
    private String alertChannelId;
    /**
     * An empty log ID makes log sends fall back to the alert channel.
     */
    private String logChannelId;
    /**
     * Cleared when the config turns the bot off, when the token is missing, or when the async
     * build throws.
     */
    private boolean enabled;
    // Counts starts and shutdowns, so a build still under way when shutdown runs is shut down itself.
    private int generation;

    // ── Embed color constants ──────────────────────────────────
    public static final java.awt.Color COL_ALERT   = new java.awt.Color(0xE74C3C);
    public static final java.awt.Color COL_PUNISH  = new java.awt.Color(0x8E44AD);
    public static final java.awt.Color COL_BAN     = new java.awt.Color(0x2C3E50);
    public static final java.awt.Color COL_OK      = new java.awt.Color(0x2ECC71);
    public static final java.awt.Color COL_INFO    = new java.awt.Color(0x3498DB);
    public static final java.awt.Color COL_WARN    = new java.awt.Color(0xF39C12);
    public static final java.awt.Color COL_BOT     = new java.awt.Color(0xFF4D6B);

    /**
     * Only stores the plugin; nothing connects until start runs.
     */
    public DiscordBotManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    // ── Lifecycle ──────────────────────────────────────────────

    public void start() {
        // Each start re-reads the config, so reload picks up changes; with discord.enabled false
        // or missing it stops here without building a client.
        enabled = plugin.getConfig().getBoolean("discord.enabled", false);
        if (!enabled) return;

        String token = plugin.getConfig().getString("discord.bot-token", "");
        // A blank token, or one still equal to this fixed text, turns the bot off with a warning
        // instead of letting the build fail.
        if (token.isBlank() || token.equals("YOUR_BOT_TOKEN_HERE")) {
            Log.warn("Discord bot-token not set — bot disabled.");
            enabled = false;
            return;
        }

        alertChannelId = plugin.getConfig().getString("discord.alert-channel-id", "");
        logChannelId   = plugin.getConfig().getString("discord.log-channel-id", "");

        // Build JDA async — don't block on main thread
        int gen = ++generation;
        // build and awaitReady block until the gateway connection is up, so they run here; gen
        // holds this start's number, e.g. start makes it 1, a shutdown before ready makes
        // generation 2, and the finished build sees 1 != 2 and closes itself.
        plugin.getAsyncPool().execute(() -> {
            try {
                Log.info("Starting embedded Discord bot...");

                // A light client with only the guild message and message content intents and four
                // caches turned off; the command handler is attached here, so slash commands reach
                // it as soon as the client is ready.
                JDA built = JDABuilder.createLight(token, EnumSet.of(
                                GatewayIntent.GUILD_MESSAGES,
                                GatewayIntent.MESSAGE_CONTENT))
                        .disableCache(CacheFlag.VOICE_STATE, CacheFlag.EMOJI,
                                CacheFlag.STICKER, CacheFlag.SCHEDULED_EVENTS)
                        .setAutoReconnect(true)
                        .setStatus(OnlineStatus.ONLINE)
                        .setActivity(Activity.watching("for cheaters | SentinelAI v1.2.0"))
                        .addEventListeners(new DiscordCommandHandler(plugin))
                        .build()
                        .awaitReady();
                // The check and the assignment share the lock that shutdown uses to bump
                // generation, so either shutdown has already run and this client is closed, or jda
                // is set before shutdown reads it.
                synchronized (this) { if (gen != generation) { built.shutdown(); return; } jda = built; }

                // Register slash commands globally
                SlashCommandRegistrar.register(jda);

                Log.info("Discord bot online: " + jda.getSelfUser().getAsTag());

                // The online embed goes to the log channel, or to the alert channel when no log
                // channel is set.
                sendLog(embed("✅ SentinelAI v1.2.0 Online",
                        "Plugin started. Bot is now monitoring.",
                        COL_OK));

            } catch (Exception e) {
                // Any exception thrown while building or waiting for the client lands here and
                // turns the bot off until the next start or reload.
                Log.severe("Discord bot failed to start: " + e.getMessage());
                enabled = false;
            }
        });
    }

    public void shutdown() {
        // Bumping generation under the lock is what makes a build still in progress discard its
        // client at the check in start.
        synchronized (this) { generation++; }
        // With no client assigned yet, there is nothing to notify or close.
        if (jda == null) return;
        try {
            sendLog(embed("🔴 SentinelAI Offline", "Plugin shutting down.", new java.awt.Color(0x95A5A6)));
            jda.shutdown();
            // Waits up to eight seconds for a graceful close, then forces it.
            if (!jda.awaitShutdown(java.time.Duration.ofSeconds(8))) {
                jda.shutdownNow();
            }
            Log.info("Discord bot shut down.");
        } catch (Exception e) {
            Log.warn("Discord shutdown error: " + e.getMessage());
        }
    }

    /**
     * Order matters: shutdown bumps generation before start bumps it again, so an older build
     * still running sees a stale number and closes.
     */
    public void reload() {
        shutdown();
        start();
    }

    // ── Sending ────────────────────────────────────────────────

    public void sendAlert(String player, String check, String detail, double vl, double conf) {
        // Colour comes from confidence: 0.9 gives COL_ALERT, 0.8 gives COL_WARN; conf 0.9 shows as
        // 90% and vl 12.34 as 12.3.
        if (!isReady()) return;
        var color = conf >= 0.85 ? COL_ALERT : COL_WARN;
        var eb = new EmbedBuilder()
                .setTitle("⚠️ Cheat Detection — " + check)
                .setColor(color)
                .addField("👤 Player",     "`" + player + "`",               true)
                .addField("🔍 Check",      "`" + check + "`",                true)
                .addField("📊 VL",         "`" + String.format("%.1f", vl) + "`", true)
                .addField("🎯 Confidence", "`" + String.format("%.0f%%", conf * 100) + "`", true)
                .addField("🔎 Detail",     "`" + detail + "`",               false)
                .setFooter("SentinelAI Pro v1.2.0")
                .setTimestamp(java.time.Instant.now());
        sendToAlert(eb);
    }

    public void sendPunishment(String player, String check, String action) {
        if (!isReady()) return;
        // Matched in lower case: ban and kick/tempban have their own colours, while warn, setback
        // and anything else share COL_WARN.
        var color = switch (action.toLowerCase()) {
            case "ban"    -> COL_BAN;
            case "kick", "tempban" -> COL_PUNISH;
            default       -> COL_WARN;
        };
        // setback and any unlisted action fall to the wrench emoji.
        String emoji = switch (action.toLowerCase()) {
            case "ban"    -> "🔨";
            case "kick"   -> "🚪";
            case "tempban"-> "⏳";
            case "warn"   -> "⚡";
            default       -> "🔧";
        };
        var eb = new EmbedBuilder()
                .setTitle(emoji + " Punishment — " + action.toUpperCase())
                .setColor(color)
                .addField("👤 Player", "`" + player + "`",           true)
                .addField("🔍 Check",  "`" + check  + "`",           true)
                .addField("⚡ Action", "`" + action.toUpperCase() + "`", true)
                .setFooter("SentinelAI Pro v1.2.0")
                .setTimestamp(java.time.Instant.now());
        sendToAlert(eb);
    }

    public void sendBotAttackAlert(String reason, int botsBlocked) {
        if (!isReady()) return;
        var eb = new EmbedBuilder()
                .setTitle("🚨 Bot Attack Alert")
                .setColor(COL_BOT)
                .setDescription("**" + reason + "**")
                .addField("🤖 Bots Blocked (session)", "`" + botsBlocked + "`", true)
                .addField("🌐 Server",   "`" + Bukkit.getServer().getName() + "`",    true)
                .setFooter("SentinelAI AntiBot v1.2.0")
                .setTimestamp(java.time.Instant.now());
        sendToAlert(eb);
    }

    public void updatePresence() {
        if (!isReady()) return;
        // Replaces the activity set at build time with the live count, e.g. 12 online gives
        // watching 12 players | /status.
        int online = Bukkit.getOnlinePlayers().size();
        jda.getPresence().setActivity(Activity.watching(online + " players | /status"));
    }

    // ── Core send helpers ──────────────────────────────────────

    public void sendToAlert(EmbedBuilder embed) {
        sendToChannel(alertChannelId, embed);
    }

    public void sendToLog(EmbedBuilder embed) {
        // A blank log ID sends log embeds to the alert channel instead.
        String target = logChannelId.isBlank() ? alertChannelId : logChannelId;
        sendToChannel(target, embed);
    }

    /**
     * Used by start and shutdown for their status embeds.
     */
    private void sendLog(EmbedBuilder embed) {
        sendToLog(embed);
    }

    public void sendToChannel(String channelId, EmbedBuilder embed) {
        // Skips silently when the bot isn't connected or no channel is configured.
        if (!isReady() || channelId == null || channelId.isBlank()) return;
        // Queued on the calling thread (queue() is already asynchronous): shutdown() sends its embed just before
        // jda.shutdown(), which refuses requests queued after it, so a hop through the async pool would lose that embed.
        try {
            TextChannel ch = jda.getTextChannelById(channelId);
            // The lookup uses JDA's cache, so a wrong ID or a channel the bot can't see logs a
            // warning and drops the embed.
            if (ch == null) {
                Log.warn("Discord channel not found: " + channelId);
                return;
            }
            // Delivery failures come back through the error callback and are only logged.
            ch.sendMessageEmbeds(embed.build())
                    .queue(s -> {}, e -> Log.warn("Discord send error: " + e.getMessage()));
        } catch (Exception e) {
            Log.warn("Discord send exception: " + e.getMessage());
        }
    }

    // ── Embed builder helper ───────────────────────────────────

    private EmbedBuilder embed(String title, String desc, java.awt.Color color) {
        // Start and shutdown embeds use this plain form, with no fields or footer.
        return new EmbedBuilder()
                .setTitle(title)
                .setDescription(desc)
                .setColor(color)
                .setTimestamp(java.time.Instant.now());
    }

    // ── Getters ────────────────────────────────────────────────
    public boolean isReady() {
        // CONNECTED is reached only after login; while connecting or reconnecting, every send and
        // presence update is skipped.
        return enabled && jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }
    public JDA   getJda()           { return jda; }
    public String getAlertChannelId() { return alertChannelId; }
    public String getLogChannelId()   { return logChannelId; }
}
