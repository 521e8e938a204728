/*
 * Applies a punishment from Discord to a player who is currently online. handle reads the target
 * name and an optional action that defaults to "kick", defers the reply, and then does the player
 * lookup, profile access and punishment call on the server main thread through the Bukkit
 * scheduler. The punishment is tied to a check chosen from the player's violation levels. The
 * reply is then edited to an error message or to an embed that names the issuer.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.sentinel.libs.jda.api.interactions.commands.OptionMapping;
import dev.sentinel.models.PlayerProfile;

import java.time.Instant;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * /punish <name> [action] — Instantly apply a punishment to an online player.
 */
public class PunishCommand {

    private final SentinelAI plugin;

    public PunishCommand(SentinelAI plugin) { this.plugin = plugin; }

    public void handle(SlashCommandInteractionEvent event) {
        String targetName = event.getOption("name").getAsString();
        OptionMapping actionOpt = event.getOption("action");
        String action = actionOpt != null ? actionOpt.getAsString() : "kick";

        event.deferReply().queue();

        // The Bukkit API is meant to be used from the main server thread, so this work is
        // scheduled there instead of running on the Discord event thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                event.getHook().editOriginal("❌ **" + targetName + "** is not currently online.").queue();
                return;
            }

            // Pick the check with the player's highest current VL
            PlayerProfile profile = plugin.getProfileManager().getProfile(target);
            // The entry with the largest VL wins. For example, {Speed=4.0, Fly=9.5} picks Fly, and
            // an empty map yields "ManualDiscord".
            String topCheck = profile.getAllVL().entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey).orElse("ManualDiscord");

            // Fall back to any registered check if that one is not registered
            Check check = plugin.getCheckRegistry().get(topCheck);
            // The fallback takes whichever check the registry's iteration yields first, so the
            // check chosen depends on the registry's ordering.
            if (check == null && !plugin.getCheckRegistry().all().isEmpty()) {
                check = plugin.getCheckRegistry().all().iterator().next();
            }
            // This is reached only when the registry has no checks at all.
            if (check == null) {
                event.getHook().editOriginal("❌ No checks registered.").queue();
                return;
            }
            // Total VL is cast to int for the punishment call, so 42.9 passes 42, while the embed
            // below shows the unrounded 42.9.
            plugin.getPunishmentManager().punish(target, check, action, (int) profile.getTotalVL());

            // The action is echoed back as given, only uppercased.
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("🔨 Punishment Issued")
                .setColor(DiscordBotManager.COL_PUNISH)
                .addField("👤 Player", "`" + targetName + "`", true)
                .addField("⚡ Action", "`" + action.toUpperCase() + "`", true)
                .addField("📊 Total VL", "`" + String.format("%.1f", profile.getTotalVL()) + "`", true)
                .addField("👮 Issued By", event.getUser().getAsMention(), true)
                .setFooter("SentinelAI Pro v1.2.0")
                .setTimestamp(Instant.now());

            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }
}
