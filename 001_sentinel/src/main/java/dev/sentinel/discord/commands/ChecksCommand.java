/*
 * Answers /checks by combining three sources on the async pool: the registered checks, each
 * check's threshold and punishment from the config, and per-check flag counts from the database's
 * global stats. Each check gets two lines, one with its settings and one with a ten-cell bar
 * scaled against the first entry of the top-check list. The totals go into three fields. The reply
 * is deferred first and filled in through the hook once the embed is built.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.database.DatabaseManager;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;

/**
 * /checks
 *
 * Shows a table of all registered checks with their current status,
 * threshold, punishment, and violation count from the database.
 */
public class ChecksCommand {

    private final SentinelAI plugin;

    public ChecksCommand(SentinelAI plugin) {
        this.plugin = plugin;
    }

    public void handle(SlashCommandInteractionEvent event) {
        event.deferReply().queue();

        plugin.getAsyncPool().execute(() -> {
            var stats      = plugin.getDatabaseManager().getGlobalStats();
            var topChecks  = stats.topChecks();

            // Build max count for bar
            int maxCount = topChecks.isEmpty() ? 1 : Math.max(1, topChecks.get(0).count());

            var sb = new StringBuilder();

            var checks = plugin.getCheckRegistry().all();
            for (var check : checks) {
                String icon    = check.isEnabled() ? "🟢" : "🔴";
                // Config keys use the lowercased check name, e.g. checks.speed.threshold; a
                // missing key gives 10.0 for the threshold and setback for the punishment.
                double threshold = plugin.getConfig()
                        .getDouble("checks." + check.getName().toLowerCase() + ".threshold", 10.0);
                String punishment = plugin.getConfig()
                        .getString("checks." + check.getName().toLowerCase() + ".punishment", "setback");

                // Find count in top checks
                int count = topChecks.stream()
                        .filter(c -> c.checkName().equalsIgnoreCase(check.getName()))
                        .mapToInt(DatabaseManager.CheckStat::count)
                        .findFirst()
                        .orElse(0);

                // A check absent from the top-check list shows 0 flags and an empty bar; the scale
                // is the first top-check entry's count, never below 1, so an empty list can't
                // divide by zero.
                String bar = buildBar(count, maxCount, 10);

                sb.append(icon).append(" **").append(check.getName()).append("**")
                        .append(" `[").append(check.getCategory().name()).append("]`")
                        .append(" threshold:`").append(threshold).append("`")
                        .append(" punish:`").append(punishment).append("`\n")
                        .append("　").append(bar)
                        .append(" `").append(count).append(" flags`\n\n");
            }
            // A description holds at most 4096 characters, so a longer list ends after the last
            // whole line that fits.
            if (sb.length() > 4096) sb.replace(sb.lastIndexOf("\n", 4000) + 1, sb.length(), "_…truncated_");

            // When the list was cut above, lastIndexOf finds the last newline at or before index
            // 4000; with none, it returns -1, so the cut starts at 0 and only the marker remains.
            // An empty registry gives the fallback text.
            var embed = new EmbedBuilder()
                    .setTitle("🛡️ Check Statistics — SentinelAI v1.2.0")
                    .setColor(DiscordBotManager.COL_INFO)
                    .setDescription(sb.length() > 0 ? sb.toString() : "_No checks registered._")
                    .addField("🔢 Total Violations", "`" + stats.totalViolations() + "`", true)
                    .addField("👥 Players Tracked",  "`" + stats.totalPlayers() + "`",    true)
                    .addField("🔨 Punishments",       "`" + stats.totalPunishments() + "`",true)
                    .setFooter("SentinelAI Pro v1.2.0 • Check Stats")
                    .setTimestamp(java.time.Instant.now());

            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }

    /** Build a text progress bar: ████████░░ */
    private String buildBar(int value, int max, int len) {
        // Example: value 7, max 20 and len 10 give 3.5, which rounds to 4, so four full and six
        // empty cells; the clamp keeps any value above max or below zero within 0..len.
        int filled = max == 0 ? 0 : (int) Math.round((double) value / max * len);
        filled = Math.max(0, Math.min(len, filled));
        return "█".repeat(filled) + "░".repeat(len - filled);
    }
}
