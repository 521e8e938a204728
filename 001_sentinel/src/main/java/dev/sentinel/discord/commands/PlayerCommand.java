/*
 * Answers a Discord slash command with a player report that combines stored database records with
 * the live server state. handle defers the reply, runs four name-based database lookups on the
 * plugin's async pool, and then edits the deferred reply with either a not-found message or an
 * embed. The totals come from the player record when one exists and are otherwise summed from the
 * per-check summary, and the embed colour follows that total VL. Timestamps use Discord's
 * <t:seconds:style> markup, so the stored millisecond values are divided by 1000.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.database.DatabaseManager;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;

import java.awt.Color;
import java.time.Instant;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * /player <name> — Show online/offline player status, VL, and violation history.
 */
public class PlayerCommand {

    private final SentinelAI plugin;

    public PlayerCommand(SentinelAI plugin) { this.plugin = plugin; }

    public void handle(SlashCommandInteractionEvent event) {
        String name = event.getOption("name").getAsString();
        // Deferring before the slow database work keeps the interaction open, because Discord
        // expects a first response within a few seconds. The later hook edits replace this
        // deferred reply.
        event.deferReply().queue();

        plugin.getAsyncPool().execute(() -> {
            DatabaseManager.PlayerRecord rec = plugin.getDatabaseManager().getPlayerRecord(name);
            List<DatabaseManager.ViolationSummary> summary =
                plugin.getDatabaseManager().getPlayerViolationSummary(name);
            List<DatabaseManager.ViolationRecord> recent =
                plugin.getDatabaseManager().getPlayerRecentViolations(name, 5);
            List<DatabaseManager.PunishmentRecord> punishments =
                plugin.getDatabaseManager().getPlayerPunishments(name, 5);

            // The player counts as unknown only when both the record and the summary are missing,
            // so a name with violation rows but no player record still gets a report.
            if (rec == null && summary.isEmpty()) {
                event.getHook().editOriginal("❌ No records found for **" + name + "**.").queue();
                return;
            }

            // With no player record, total VL is the sum of each check's peak VL. For example,
            // peaks 12.0 and 30.5 give 42.5. Total flags likewise sum the per-check counts.
            double totalVl = rec != null ? rec.totalVl()
                : summary.stream().mapToDouble(DatabaseManager.ViolationSummary::maxVl).sum();
            int    totalFlags = rec != null ? rec.totalFlags()
                : summary.stream().mapToInt(DatabaseManager.ViolationSummary::count).sum();
            // Colour bands: above 80 uses the alert colour, above 25 up to 80 uses warn, and 25 or
            // less uses ok. For example, 42.5 picks warn.
            Color  risk = totalVl > 80 ? DiscordBotManager.COL_ALERT
                        : totalVl > 25 ? DiscordBotManager.COL_WARN : DiscordBotManager.COL_OK;

            // Violation summary field
            StringBuilder vlText = new StringBuilder();
            for (DatabaseManager.ViolationSummary s : summary) {
                // The threshold is read from config key checks.<lowercased check name>.threshold
                // and defaults to 10.0 when the key is absent.
                double threshold = plugin.getConfig().getDouble(
                    "checks." + s.checkName().toLowerCase() + ".threshold", 10.0);
                // A peak at or above the threshold shows red, at half or more shows yellow, and
                // below half shows green. With threshold 10, a peak of 6.0 is yellow and 4.9 is
                // green.
                String dot = s.maxVl() >= threshold ? "🔴" : s.maxVl() >= threshold * 0.5 ? "🟡" : "🟢";
                vlText.append(dot).append(" **").append(s.checkName()).append("** — ")
                      .append(s.count()).append("× | Peak VL `")
                      .append(String.format("%.1f", s.maxVl())).append("`\n");
            }
            // A field value holds at most 1024 characters, so a longer breakdown ends after the
            // last whole line that fits.
            if (vlText.length() > 1024)
                vlText.replace(vlText.lastIndexOf("\n", 1000) + 1, vlText.length(), "_…truncated_");

            // History field
            StringBuilder histText = new StringBuilder();
            for (DatabaseManager.ViolationRecord r : recent) {
                // Each line shows relative time, check name, VL to one decimal and the detail
                // text, with N/A when the detail is null.
                histText.append("<t:").append(r.timestamp() / 1000L).append(":R>")
                        .append(" **").append(r.checkName()).append("** VL`")
                        .append(String.format("%.1f", r.vl())).append("` — *")
                        .append(r.detail() != null ? r.detail() : "N/A").append("*\n");
            }

            // Punishment field
            StringBuilder punText = new StringBuilder();
            for (DatabaseManager.PunishmentRecord p : punishments) {
                punText.append("`").append(p.action().toUpperCase()).append("` ")
                       .append(p.checkName()).append(" <t:")
                       .append(p.timestamp() / 1000L).append(":R>\n");
            }

            // Online status comes from the live server by exact name match, so ping appears only
            // when a player with exactly this name is connected.
            Player online = Bukkit.getPlayerExact(name);
            String onlineStatus = online != null ? "🟢 Online | Ping `" + online.getPing() + "ms`" : "🔴 Offline";
            // A missing record, or a first-seen or last-seen value of zero or less, shows Unknown.
            // First seen uses the date style (:D) and last seen the relative style (:R).
            String firstSeen = rec != null && rec.firstSeen() > 0
                ? "<t:" + rec.firstSeen() / 1000L + ":D>" : "_Unknown_";
            String lastSeen  = rec != null && rec.lastSeen() > 0
                ? "<t:" + rec.lastSeen() / 1000L + ":R>" : "_Unknown_";

            // Each list section falls back to _None_ when its builder stayed empty.
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("🔍 Player Report — " + name)
                .setColor(risk)
                .addField("📡 Status", onlineStatus, false)
                .addField("📊 Total VL", "`" + String.format("%.1f", totalVl) + "`", true)
                .addField("🚩 Total Flags", "`" + totalFlags + "`", true)
                .addField("🕐 First Seen", firstSeen, true)
                .addField("🕐 Last Seen",  lastSeen, true)
                .addField("🔍 Violation Breakdown",
                    vlText.length() > 0 ? vlText.toString() : "_None_", false)
                .addField("📜 Recent History (last 5)",
                    histText.length() > 0 ? histText.toString() : "_None_", false)
                .addField("🔨 Recent Punishments",
                    punText.length() > 0 ? punText.toString() : "_None_", false)
                .setFooter("SentinelAI Pro v1.2.0 • Player Lookup")
                .setTimestamp(Instant.now());

            // Replaces the deferred placeholder reply with the finished embed.
            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }
}
