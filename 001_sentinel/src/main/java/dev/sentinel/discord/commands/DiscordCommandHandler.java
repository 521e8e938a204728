/*
 * Receives every slash command for the bot, checks the optional admin role, and hands the event to
 * one of seven command objects by name, answering /sentinel and unknown names itself. The command
 * objects are made once per handler, and DiscordBotManager makes a new handler on each start. The
 * names in the switch must match those SlashCommandRegistrar publishes.
 */
package dev.sentinel.discord.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.libs.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import dev.sentinel.libs.jda.api.hooks.ListenerAdapter;
import dev.sentinel.utils.Log;

/** Central JDA listener that routes slash commands to their sub-handlers. */
public class DiscordCommandHandler extends ListenerAdapter {

    private final SentinelAI plugin;
    private final StatusCommand   statusCmd;
    private final PlayerCommand   playerCmd;
    private final AlertsCommand   alertsCmd;
    private final ChecksCommand   checksCmd;
    private final PunishCommand   punishCmd;
    private final ResetVlCommand  resetVlCmd;
    private final AntiBotCommand  antiBotCmd;

    public DiscordCommandHandler(SentinelAI plugin) {
        this.plugin    = plugin;
        this.statusCmd = new StatusCommand(plugin);
        this.playerCmd = new PlayerCommand(plugin);
        this.alertsCmd = new AlertsCommand(plugin);
        this.checksCmd = new ChecksCommand(plugin);
        this.punishCmd = new PunishCommand(plugin);
        this.resetVlCmd= new ResetVlCommand(plugin);
        this.antiBotCmd= new AntiBotCommand(plugin);
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Role check — if admin-role-id is configured, verify member has it
        String roleId = plugin.getConfig().getString("discord.admin-role-id", "");
        // The role ID is read on every command, so the current config value always applies; a
        // blank value lets anyone who can see the commands use them.
        if (!roleId.isBlank()) {
            // Outside a guild getMember is null, so while a role is configured every command in
            // direct messages is refused.
            boolean hasRole = event.getMember() != null &&
                    event.getMember().getRoles().stream()
                            .anyMatch(r -> r.getId().equals(roleId));
            if (!hasRole) {
                // Ephemeral replies are seen only by the user who ran the command.
                event.reply("❌ You need the SentinelAI admin role to use this.")
                        .setEphemeral(true).queue();
                return;
            }
        }

        // Only exceptions thrown while a handler runs on this thread reach the catch; the work a
        // handler passes to the async pool finishes after this returns.
        try {
            switch (event.getName()) {
                case "status"    -> statusCmd.handle(event);
                case "player"    -> playerCmd.handle(event);
                case "alerts"    -> alertsCmd.handle(event);
                case "checks"    -> checksCmd.handle(event);
                case "punish"    -> punishCmd.handle(event);
                case "resetvl"   -> resetVlCmd.handle(event);
                case "antibot"   -> antiBotCmd.handle(event);
                case "sentinel"  -> event.reply(buildHelp()).setEphemeral(true).queue();
                default          -> event.reply("❌ Unknown command.").setEphemeral(true).queue();
            }
        } catch (Exception e) {
            Log.warn("Discord command error [" + event.getName() + "]: " + e.getMessage());
            String msg = "❌ Internal error processing command.";
            // A handler that already deferred can't reply a second time, so the error goes out as
            // a follow-up through the hook instead.
            if (event.isAcknowledged()) event.getHook().sendMessage(msg).queue();
            else event.reply(msg).setEphemeral(true).queue();
        }
    }

    /**
     * %s is filled from SentinelAI.VERSION, and the caller shows the text as an ephemeral reply.
     */
    private String buildHelp() { return """
            **⚔️ SentinelAI Pro v%s — Discord Commands**

            `/status` — Server stats, TPS, top checks
            `/player <name>` — Full violation report
            `/alerts [limit]` — Recent detection log
            `/checks` — Per-check statistics
            `/punish <name> [action]` — Punish a player
            `/resetvl <name>` — Clear player violations
            `/antibot` — AntiBot system status
            `/sentinel` — Show this help
            """.formatted(SentinelAI.VERSION); }
}
