/*
 * Publishes the bot's eight slash commands to Discord as one global list, called from
 * DiscordBotManager.start after the client is ready. The names here must match the cases in
 * DiscordCommandHandler, which routes by name, and the option names must match what each handler
 * reads, such as limit in AlertsCommand. The request is queued and sent asynchronously, and its
 * outcome is only logged, so a failure doesn't stop the bot.
 */
package dev.sentinel.discord;

import dev.sentinel.libs.jda.api.JDA;
import dev.sentinel.libs.jda.api.interactions.commands.OptionType;
import dev.sentinel.libs.jda.api.interactions.commands.build.Commands;
import dev.sentinel.libs.jda.api.interactions.commands.build.OptionData;
import dev.sentinel.utils.Log;

/**
 * SlashCommandRegistrar — registers all slash commands globally on bot startup.
 * Called once after JDA is ready.
 */
public class SlashCommandRegistrar {

    /**
     * updateCommands replaces the whole global command list rather than adding to it, so a command
     * left out here is removed from Discord on the next start.
     */
    public static void register(JDA jda) {
        // Options marked true are required, so Discord won't send player, punish or resetvl
        // without a name; Discord itself holds the alerts limit to 1–25 and the punish action to
        // the five listed values before any handler runs.
        jda.updateCommands()
                .addCommands(

                        // /status
                        Commands.slash("status", "📊 Server stats, TPS, online players, and top checks"),

                        // /player <name>
                        Commands.slash("player", "🔍 Full violation report for a Minecraft player")
                                .addOptions(new OptionData(OptionType.STRING, "name",
                                        "Minecraft username", true)),

                        // /alerts [limit]
                        Commands.slash("alerts", "📋 Recent cheat detection alerts")
                                .addOptions(new OptionData(OptionType.INTEGER, "limit",
                                        "Number of alerts (default 10, max 25)", false)
                                        .setMinValue(1).setMaxValue(25)),

                        // /checks
                        Commands.slash("checks", "🛡️ Per-check detection statistics and status"),

                        // /punish <name> [action]
                        Commands.slash("punish", "🔨 Manually punish an online player")
                                .addOptions(
                                        new OptionData(OptionType.STRING, "name",
                                                "Minecraft username", true),
                                        new OptionData(OptionType.STRING, "action",
                                                "Punishment action", false)
                                                .addChoice("Warn",    "warn")
                                                .addChoice("Kick",    "kick")
                                                .addChoice("Ban",     "ban")
                                                .addChoice("Tempban", "tempban")
                                                .addChoice("Setback", "setback")
                                ),

                        // /resetvl <name>
                        Commands.slash("resetvl", "🔄 Reset all violations for a player")
                                .addOptions(new OptionData(OptionType.STRING, "name",
                                        "Minecraft username", true)),

                        // /antibot
                        Commands.slash("antibot", "🤖 AntiBot system status and controls"),

                        // /sentinel
                        Commands.slash("sentinel", "ℹ️ SentinelAI bot help and info")
                )
                .queue(
                        success -> Log.info("Discord slash commands registered."),
                        error   -> Log.warn("Slash command registration failed: " + error.getMessage())
                );
    }
}
