/*
 * Clears an online player's violation levels on request from Discord. After deferring the reply,
 * the work moves to the server main thread through the scheduler. The player must be online under
 * the exact given name; otherwise the reply says so. On success the reply becomes an embed naming
 * who performed the reset.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;

import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * /resetvl <name> — Reset violation levels for an online player.
 */
public class ResetVlCommand {

    private final SentinelAI plugin;

    public ResetVlCommand(SentinelAI plugin) { this.plugin = plugin; }

    public void handle(SlashCommandInteractionEvent event) {
        String targetName = event.getOption("name").getAsString();
        event.deferReply().queue();

        Bukkit.getScheduler().runTask(plugin, () -> {
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                event.getHook().editOriginal("❌ **" + targetName + "** is not online. Offline reset is not supported via Discord.").queue();
                return;
            }
            // The reset is handed to the violation manager using the live Player object, which is
            // why names that are not online are turned away above.
            plugin.getViolationManager().resetPlayer(target);

            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("🔄 Violations Reset")
                .setColor(DiscordBotManager.COL_OK)
                .addField("👤 Player", "`" + targetName + "`", true)
                .addField("👮 Reset By", event.getUser().getAsMention(), true)
                .setFooter("SentinelAI Pro v1.2.0")
                .setTimestamp(Instant.now());

            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }
}
