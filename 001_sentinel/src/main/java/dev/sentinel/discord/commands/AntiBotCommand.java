/*
 * Answers /antibot with one embed built from the AntiBot manager's live state and the configured
 * security level. The reply is deferred first, the embed is assembled on the async pool, and then
 * it is written into the deferred reply through the hook.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.discord.DiscordBotManager;
import dev.sentinel.libs.jda.api.EmbedBuilder;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;

/**
 * /antibot
 *
 * Shows live AntiBot system statistics and current lockdown status.
 */
public class AntiBotCommand {

    private final SentinelAI plugin;

    public AntiBotCommand(SentinelAI plugin) {
        this.plugin = plugin;
    }

    public void handle(SlashCommandInteractionEvent event) {
        event.deferReply().queue();

        plugin.getAsyncPool().execute(() -> {
            // Lockdown decides both the embed colour and the status text; the two counts are read
            // once here and shown as they stand.
            boolean lockdown   = plugin.getAntiBotManager().isLockdownActive();
            int     botsBlocked= plugin.getAntiBotManager().getBotsBlockedSession();
            int     blacklisted= plugin.getAntiBotManager().getBlacklist().size();
            // NORMAL is used when the config has no level; the text is shown as written, but its
            // icon is chosen case-insensitively.
            String  level      = plugin.getConfig().getString("antibot.security-level", "NORMAL");

            java.awt.Color color = lockdown ? DiscordBotManager.COL_BOT : DiscordBotManager.COL_OK;
            String lockdownStatus = lockdown ? "🔴 **ACTIVE**" : "🟢 Inactive";

            // Example: high gets the orange icon and is shown as high; any name outside the four
            // levels gets the white circle.
            String levelIcon = switch (level.toUpperCase()) {
                case "LOW"     -> "🟢";
                case "NORMAL"  -> "🟡";
                case "HIGH"    -> "🟠";
                case "EXTREME" -> "🔴";
                default        -> "⚪";
            };

            // The features field is fixed text and reads no settings, so it lists the same six
            // items whatever the config says.
            var embed = new EmbedBuilder()
                    .setTitle("🤖 AntiBot System — SentinelAI v1.2.0")
                    .setColor(color)
                    .addField("🔒 Security Level", levelIcon + " `" + level + "`",       true)
                    .addField("🚨 Lockdown Status", lockdownStatus,                         true)
                    .addField("🤖 Bots Blocked (session)", "`" + botsBlocked + "`",         true)
                    .addField("🚫 Blacklisted IPs",        "`" + blacklisted + "`",         true)
                    .addField("🛡️ Features Active",
                            "✅ Join rate limiting\n" +
                            "✅ IP blacklist\n" +
                            "✅ Name pattern detection\n" +
                            "✅ CAPTCHA verification\n" +
                            "✅ Auto lockdown\n" +
                            "✅ Global attack detection\n",
                            false)
                    .setFooter("SentinelAI Pro v1.2.0 • AntiBot")
                    .setTimestamp(java.time.Instant.now());

            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }
}
