/*
 * Builds a server status embed for Discord from global database statistics, live server values,
 * the anti-bot lockdown state and session metrics. handle defers the reply, gathers everything on
 * the async pool, and edits the reply once. The top checks are shown as ranked lines with text
 * bars scaled against the first entry's count, and bar turns each count into filled and empty
 * cells.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.database.DatabaseManager;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;

import java.time.Instant;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * /status — Rich embed showing server health, TPS, player count,
 * total violations, lockdown status, and top triggered checks.
 */
public class StatusCommand {

    private final SentinelAI plugin;

    public StatusCommand(SentinelAI plugin) { this.plugin = plugin; }

    public void handle(SlashCommandInteractionEvent event) {
        event.deferReply().queue();
        plugin.getAsyncPool().execute(() -> {
            DatabaseManager.GlobalStats stats = plugin.getDatabaseManager().getGlobalStats();
            int    online = Bukkit.getOnlinePlayers().size();
            int    maxPlayers = Bukkit.getMaxPlayers();
            double tps = plugin.getTpsMonitor().getTPS();
            String tpsStr = String.format("%.2f", tps);
            // TPS bands: 18 or more is green, 15 up to 18 is yellow, and below 15 is red. For
            // example, 16.4 shows yellow.
            String tpsColor = tps >= 18 ? "🟢" : tps >= 15 ? "🟡" : "🔴";
            boolean lockdown = plugin.getAntiBotManager().isLockdownActive();

            // Top checks
            StringBuilder topChecks = new StringBuilder();
            List<DatabaseManager.CheckStat> checks = stats.topChecks();
            // Bars scale against the first entry's count, clamped to at least 1 so bar never
            // divides by zero. Any later entry larger than the first is capped at a full bar by
            // the clamp in bar.
            int maxCount = checks.isEmpty() ? 1 : Math.max(1, checks.get(0).count());
            for (int i = 0; i < checks.size(); i++) {
                DatabaseManager.CheckStat c = checks.get(i);
                String bar = bar(c.count(), maxCount, 10);
                topChecks.append("`").append(i + 1).append(".` **").append(c.checkName())
                         .append("** ").append(bar).append(" `").append(c.count()).append("`\n");
            }

            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("📊 SentinelAI v1.2.0 — Server Status")
                .setColor(lockdown ? DiscordBotManager.COL_BOT : DiscordBotManager.COL_OK)
                .addField("🌐 Players",  "`" + online + " / " + maxPlayers + "`", true)
                .addField("⚡ TPS",      tpsColor + " `" + tpsStr + "`", true)
                .addField("🛡️ AntiBot", lockdown ? "🔴 `LOCKDOWN`" : "🟢 `Normal`", true)
                .addField("🔢 Total Violations", "`" + stats.totalViolations() + "`", true)
                .addField("👥 Players Tracked",  "`" + stats.totalPlayers() + "`", true)
                .addField("🔨 Punishments",       "`" + stats.totalPunishments() + "`", true)
                .addField("📈 Session Flags",     "`" + plugin.getMetricsManager().getTotalAlerts() + "`", true)
                .addField("🤖 Bots Blocked",      "`" + plugin.getMetricsManager().getBotsBlocked() + "`", true)
                .addField("🔝 Top Checks", topChecks.length() > 0 ? topChecks.toString() : "_No data_", false)
                .setFooter("SentinelAI Pro v1.2.0")
                .setTimestamp(Instant.now());

            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }

    /** Text progress bar of {@code len} cells, filled in proportion to value / max. */
    private String bar(int value, int max, int len) {
        // The fill count is value / max times len, rounded. For example, value 7, max 20 and len
        // 10 give 3.5, which rounds to 4 filled cells.
        int filled = max == 0 ? 0 : (int) Math.round((double) value / max * len);
        // The clamp keeps filled within 0..len, so a value above max or below zero cannot give
        // repeat a negative count.
        filled = Math.max(0, Math.min(len, filled));
        // The result is always exactly len cells long, split between filled and empty.
        return "█".repeat(filled) + "░".repeat(len - filled);
    }
}
