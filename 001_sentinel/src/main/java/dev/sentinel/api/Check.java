/*
 * Base class for detection checks: a subclass reports a suspicion through flag or flagAndPrevent.
 * flag drops the report when the check is disabled, the player has the bypass permission or is an
 * op exempted by config, or the player's profile is in grace. Otherwise it adds to that player's
 * violation level for this check, always sends an alert, and, once the level reaches a threshold
 * raised for low TPS and high ping, runs the configured punishment and clears the level. Every
 * setting is read from "checks.<lowercased name>.<key>", and the constructor calls reload so
 * enabled is set before the first flag.
 */
package dev.sentinel.api;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Player;

/**
 * Base class for all SentinelAI detection checks.
 * Provides standardized flagging, cfg access and adaptive thresholds (TPS and ping aware).
 */
public abstract class Check {

    protected final SentinelAI plugin;
    private final String name;
    private final CheckCategory category;
    /**
     * Set from config by reload (default true) or by setEnabled; a later reload overwrites a value
     * given through setEnabled.
     */
    private boolean enabled;

    protected Check(SentinelAI plugin, String name, CheckCategory category) {
        this.plugin = plugin;
        this.name = name;
        this.category = category;
        reload();
    }

    protected void flag(Player player, String detail, double confidence) {
        if (!enabled) return;
        if (isExemptGlobal(player)) return;

        PlayerProfile profile = plugin.getProfileManager().getProfile(player);
        if (profile.isInGrace()) return;

        // A confidence of zero or below still adds 0.1, so every accepted flag raises the level.
        double vlIncrement = Math.max(0.1, confidence);
        double newVl = profile.addViolation(name, detail, vlIncrement);

        double threshold = getAdaptiveThreshold(profile);

        // The alert goes out on every accepted flag, whether or not the threshold is reached.
        plugin.getAlertManager().sendAlert(player, this, detail, newVl, confidence);

        if (newVl >= threshold) {
            String punishment = cfgStr("punishment", "setback");
            plugin.getPunishmentManager().punish(player, this, punishment, (int) newVl);
            // Clearing after punishment means the next punishment needs a full threshold's worth
            // of new violations.
            profile.resetViolation(name);
        }
    }

    protected void flagAndPrevent(Player player, String detail, double confidence, boolean immediate) {
        flag(player, detail, confidence);
        if (immediate) {
            plugin.getPreventionEngine().prevent(player, name);
        }
    }

    /**
     * Example: base 10, TPS 16 gives (18 - 16) * 0.5 = 1.0, ping 350 gives (350 - 150) / 100 =
     * 2.0, so the threshold is 13.0; the ping bonus stops growing at 6.0, from ping 750 up.
     */
    private double getAdaptiveThreshold(PlayerProfile profile) {
        double base = cfgDouble("threshold", 10.0);
        double tps = plugin.getTpsMonitor().getTPS();
        int ping = profile.getPing();

        double tpsBonus = tps < 18.0 ? (18.0 - tps) * 0.5 : 0.0;
        double pingBonus = ping > 150 ? Math.min(6.0, (ping - 150) / 100.0) : 0.0;

        return base + tpsBonus + pingBonus;
    }

    private boolean isExemptGlobal(Player player) {
        return player.hasPermission("sentinelai.bypass") ||
               (player.isOp() && plugin.getConfig().getBoolean("general.exempt-ops", false));
    }

    /**
     * For a check named "AimAssist" and key "threshold" this reads "checks.aimassist.threshold".
     */
    protected double cfgDouble(String key, double def) {
        return plugin.getConfig().getDouble("checks." + name.toLowerCase() + "." + key, def);
    }

    protected int cfgInt(String key, int def) {
        return plugin.getConfig().getInt("checks." + name.toLowerCase() + "." + key, def);
    }

    protected boolean cfgBool(String key, boolean def) {
        return plugin.getConfig().getBoolean("checks." + name.toLowerCase() + "." + key, def);
    }

    protected String cfgStr(String key, String def) {
        return plugin.getConfig().getString("checks." + name.toLowerCase() + "." + key, def);
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("checks." + name.toLowerCase() + ".enabled", true);
    }

    public String getName() { return name; }
    public CheckCategory getCategory() { return category; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public enum CheckCategory {
        COMBAT, MOVEMENT, WORLD, EXPLOIT
    }
}
