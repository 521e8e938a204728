/*
 * Turns a check flag into a formatted alert that is logged, shown to staff, sent to Discord and
 * stored, and announces punishments the same way. sendAlert first asks the violation manager
 * whether to alert, and it counts the flag in metrics only if that check passes. Discord and
 * database work go to the plugin's async pool. Both alert paths share the set of staff who turned
 * on silence.
 */
package dev.sentinel.managers;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.utils.ColorUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AlertManager {

    private final SentinelAI plugin;
    /**
     * UUIDs of staff who muted in-game alerts; only toggleSilence changes which UUIDs are in the
     * set.
     */
    private final Set<UUID> silenced = new HashSet<>();

    public AlertManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /**
     * Primary alert dispatch, gated by the violation manager.
     * Discord and database writes are async. Silent mode suppresses in-game alert only.
     */
    public void sendAlert(Player suspect, Check check, String detail, double vl, double confidence) {
        if (!plugin.getViolationManager().shouldAlert(suspect.getUniqueId(), check.getName())) return;
        plugin.getMetricsManager().recordFlag(check.getName());

        boolean silent = plugin.getConfig().getBoolean("alerts.silent-mode", false);

        String fmt = plugin.getConfig().getString("alerts.format",
                "&8[&cSentinelAI&8] &e{player} &7| &c{check} &7| {detail} &8| VL:&c{vl} &8| Conf:&f{conf}");

        // Placeholders are filled in before colour codes are translated. vl keeps one decimal and
        // confidence is scaled to a whole percent, e.g. vl 3.46 and confidence 0.873 show as 3.5
        // and 87%.
        String msg = ColorUtil.c(fmt
                .replace("{player}", suspect.getName())
                .replace("{check}",  check.getName())
                .replace("{detail}", detail)
                .replace("{vl}",     String.format("%.1f", vl))
                .replace("{conf}",   String.format("%.0f%%", confidence * 100)));

        // The console log uses the text with colour stripped, and it is written even in silent
        // mode.
        plugin.getLogger().warning("[ALERT] " + ColorUtil.strip(msg));

        // In-game alert to staff
        if (!silent) {
            for (Player staff : Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission("sentinelai.alerts") && !silenced.contains(staff.getUniqueId())) {
                    staff.sendMessage(msg);
                }
            }
        }

        // Async Discord
        if (plugin.getDiscordBotManager().isReady()) {
            // Discord is tried only when the bot reports ready, while the database write below is
            // queued for every alert that passed the gate.
            plugin.getAsyncPool().execute(() ->
                    plugin.getDiscordBotManager().sendAlert(
                            suspect.getName(), check.getName(), detail, vl, confidence));
        }

        // Async DB
        plugin.getAsyncPool().execute(() ->
                plugin.getDatabaseManager().saveViolation(
                        suspect.getUniqueId(), suspect.getName(), check.getName(), detail, vl));
    }

    /** Alert for a punishment action. */
    public void sendPunishmentAlert(Player suspect, String check, String action) {
        // Unlike sendAlert, this path has no violation-manager gate of its own and ignores silent
        // mode, so it reaches every staff member who has not silenced alerts.
        String msg = ColorUtil.c("&8[&cSentinelAI&8] &ePunished &c" + suspect.getName()
                + " &7| &c" + check + " &7| &f" + action);
        plugin.getLogger().warning("[PUNISH] " + ColorUtil.strip(msg));

        Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("sentinelai.alerts") && !silenced.contains(p.getUniqueId()))
                .forEach(p -> p.sendMessage(msg));

        if (plugin.getDiscordBotManager().isReady()) {
            plugin.getAsyncPool().execute(() ->
                    plugin.getDiscordBotManager().sendPunishment(suspect.getName(), check, action));
        }

        plugin.getAsyncPool().execute(() ->
                plugin.getDatabaseManager().savePunishment(
                        suspect.getUniqueId(), suspect.getName(), check, action));
    }

    public void toggleSilence(UUID uuid) {
        // remove returns false when the UUID was absent, and then it is added, so each call flips
        // the state.
        if (!silenced.remove(uuid)) silenced.add(uuid);
    }

    public boolean isSilenced(UUID uuid) {
        return silenced.contains(uuid);
    }
}
