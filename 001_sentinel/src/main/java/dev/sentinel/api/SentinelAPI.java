package dev.sentinel.api;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Player;

/**
 * Public API for other plugins to query anticheat data.
 */
public class SentinelAPI {

    private final SentinelAI plugin;

    public SentinelAPI(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /** Get violation level for a player and check name */
    public double getVL(Player player, String checkName) {
        return plugin.getProfileManager().getProfile(player).getVL(checkName);
    }

    /** Get total violation level across all checks */
    public double getTotalVL(Player player) {
        return plugin.getProfileManager().getProfile(player).getTotalVL();
    }

    /** Manually flag a player */
    public void flag(Player player, String checkName, String detail, double confidence) {
        Check check = plugin.getCheckRegistry().get(checkName);
        if (check == null || !check.isEnabled()) return;

        PlayerProfile profile = plugin.getProfileManager().getProfile(player);
        // The "[API] " prefix lets alerts and violation details show that the flag came from
        // outside the plugin.
        profile.addViolation(checkName, "[API] " + detail, confidence);
        plugin.getAlertManager().sendAlert(player, check, "[API] " + detail,
                profile.getVL(checkName), confidence);
    }

    /** Reset a player's violation for a specific check */
    public void resetVL(Player player, String checkName) {
        plugin.getProfileManager().getProfile(player).resetViolation(checkName);
    }

    /** Reset all violations for a player */
    public void resetAllVL(Player player) {
        plugin.getProfileManager().getProfile(player).resetAllViolations();
    }

    /** Check if a player is in protection grace period */
    public boolean isInGrace(Player player) {
        return plugin.getProfileManager().getProfile(player).isInGrace();
    }

    /** Temporarily grant grace to a player */
    public void setGrace(Player player, long ms) {
        plugin.getProfileManager().getProfile(player).setGrace(ms);
    }

    /** Get player's ping */
    public int getPing(Player player) {
        return plugin.getProfileManager().getProfile(player).getPing();
    }

    /** Get server TPS */
    public double getTPS() {
        return plugin.getTpsMonitor().getTPS();
    }

    /** Get plugin version */
    public String getVersion() {
        return SentinelAI.VERSION;
    }

    /** Check if a check is enabled */
    public boolean isCheckEnabled(String checkName) {
        Check check = plugin.getCheckRegistry().get(checkName);
        return check != null && check.isEnabled();
    }
}
