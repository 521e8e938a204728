/*
 * Answers /alerts by deferring the reply, reading recent violations from the database on the async
 * pool, and editing the deferred reply into one embed with a line per record, or into a plain
 * message when there are none.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;

/**
 * /alerts [limit]
 *
 * Shows recent cheat detection alerts from the database.
 * Default: 10 alerts, max: 25.
 */
public class AlertsCommand {

    private final SentinelAI plugin;

    public AlertsCommand(SentinelAI plugin) {
        this.plugin = plugin;
    }

    public void handle(SlashCommandInteractionEvent event) {
        var limitOpt = event.getOption("limit");
        // Discord holds limit to 1–25 as registered; when the option is left out, 10 is used.
        int limit = limitOpt != null ? limitOpt.getAsInt() : 10;

        // Deferring first acknowledges the interaction within Discord's three-second window, since
        // the database read below may take longer; the results then replace the deferred reply
        // through the hook.
        event.deferReply().queue();

        plugin.getAsyncPool().execute(() -> {
            var records = plugin.getDatabaseManager().getRecentViolations(0L, limit);

            if (records.isEmpty()) {
                event.getHook()
                        .editOriginal("📭 No violation records found yet.")
                        .queue();
                return;
            }

            var desc = new StringBuilder();
            for (var r : records) {
                // Stored milliseconds become seconds for Discord's relative timestamp tag.
                String ts   = "<t:" + (r.timestamp() / 1000) + ":R>";
                // Confidence is approximated from VL alone: 8.5 becomes 0.9 and a red dot, while
                // exactly 8.0 becomes 0.6 and a yellow dot.
                double conf = r.vl() > 8.0 ? 0.9 : 0.6;
                String dot  = conf >= 0.85 ? "🔴" : "🟡";
                desc.append(dot).append(" ").append(ts)
                        .append(" **").append(r.playerName()).append("**")
                        .append(" `").append(r.checkName()).append("`")
                        .append(" VL`").append(String.format("%.1f", r.vl())).append("`")
                        .append(" — *").append(r.detail() != null ? r.detail() : "N/A").append("*\n");
            }

            // Truncate to stay under Discord's description limit
            String text = desc.toString();
            // 3900 plus the marker stays under the 4096-character description cap; the cut can
            // fall mid-line.
            if (text.length() > 3900) text = text.substring(0, 3900) + "\n_…truncated_";

            // The title counts the rows actually returned, which can be fewer than limit.
            var embed = new EmbedBuilder()
                    .setTitle("📋 Recent Alerts — Last " + records.size())
                    .setColor(DiscordBotManager.COL_ALERT)
                    .setDescription(text)
                    .setFooter("SentinelAI Pro v1.2.0 • Alert Log")
                    .setTimestamp(java.time.Instant.now());

            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }
}
