/*
 * Carries out the punishment set for a check once the violation manager allows it. punish records
 * the metric and sends the staff alert at once on the calling thread. It then schedules execute on
 * the server's main thread. There the action string picks a setback, warning, kick, ban, tempban
 * command or log line; any other text is run as a console command.
 */
package dev.sentinel.managers;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.utils.ColorUtil;
import dev.sentinel.utils.Log;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PunishmentManager {

    private final SentinelAI plugin;

    public PunishmentManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /**
     * Execute the configured punishment for a check, if the violation manager allows it.
     * The punishment alert is sent first; the action itself runs on the main thread.
     *
     * @param suspect the flagged player
     * @param check   the triggering check
     * @param action  action string from config (kick, ban, tempban, setback, warn, log, or command)
     * @param vl      current violation level
     */
    public void punish(Player suspect, Check check, String action, int vl) {
        if (!plugin.getViolationManager().shouldPunish(suspect.getUniqueId(), check.getName())) return;
        plugin.getMetricsManager().recordPunishment(check.getName());
        plugin.getAlertManager().sendPunishmentAlert(suspect, check.getName(), action);
        // runTask defers the action to the next main-thread tick, so the player may have left by
        // then, which execute checks first.
        Bukkit.getScheduler().runTask(plugin, () -> execute(suspect, check, action, vl));
    }

    private void execute(Player player, Check check, String action, int vl) {
        if (!player.isOnline()) return;

        // Keywords are compared ignoring case, so KICK and kick behave alike; any other text falls
        // through to the custom command branch.
        if (action.equalsIgnoreCase("setback")) {
            plugin.getSetbackManager().setback(player, check.getName());

        } else if (action.equalsIgnoreCase("warn")) {
            String msg = plugin.getConfig().getString("messages.warn",
                    "&cSentinelAI flagged you for suspicious behaviour. (&f{check}&c)")
                    .replace("{check}", check.getName())
                    .replace("{vl}",    String.valueOf(vl));
            player.sendMessage(ColorUtil.c(msg));

        } else if (action.equalsIgnoreCase("kick")) {
            String reason = ColorUtil.c(plugin.getConfig().getString("messages.kick",
                    "&c&lKicked by SentinelAI\n\n&fCheck: &c{check}")
                    .replace("{check}", check.getName()));
            player.kickPlayer(reason);

        } else if (action.equalsIgnoreCase("ban")) {
            String reason = plugin.getConfig().getString("messages.ban",
                    "Banned by SentinelAI. Check: {check}")
                    .replace("{check}", check.getName());
            // The name ban has a null expiry, which Bukkit treats as permanent. The stored reason
            // keeps the raw text, while the kick message gets a red colour code.
            Bukkit.getBanList(BanList.Type.NAME).addBan(
                    player.getName(), reason, null, "SentinelAI");
            player.kickPlayer(ColorUtil.c("&c" + reason));

        } else if (action.equalsIgnoreCase("tempban")) {
            // The tempban is handed to whatever command the config names, with {player}, {check}
            // and {vl} filled in before it runs as console.
            String cmd = plugin.getConfig().getString(
                    "punishments.tempban-command",
                    "tempban {player} 7d Hacking | SentinelAI")
                    .replace("{player}", player.getName())
                    .replace("{check}",  check.getName())
                    .replace("{vl}",     String.valueOf(vl));
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);

        } else if (action.equalsIgnoreCase("log")) {
            Log.info("[SILENT] " + player.getName() + " | " + check.getName() + " | VL:" + vl);

        } else {
            // Custom command — replaces {player}, {check}, {vl}
            String cmd = action
                    .replace("{player}", player.getName())
                    .replace("{check}",  check.getName())
                    .replace("{vl}",     String.valueOf(vl));
            // For example, the action mute {player} {check} for a Nuker flag becomes mute, then
            // the player's name, then Nuker, and runs as the console sender.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }
    }
}
