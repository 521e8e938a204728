/*
 * On each attack, runs two independent tests on values kept in the player's profile: clicks per
 * second above max-cps, and click-timing variance below min-variance-ms. Each test flags on its
 * own, so one attack can add two violations.
 */
package dev.sentinel.checks.combat;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Detects auto-clicking via:
 * 1. Unrealistic CPS (clicks/second)
 * 2. Low variance in click timing (robotic consistency)
 */
public class AutoClickerCheck extends Check {

    public AutoClickerCheck(SentinelAI plugin) {
        super(plugin, "AutoClicker", CheckCategory.COMBAT);
    }

    public void onAttack(EntityDamageByEntityEvent event, Player attacker) {
        if (!isEnabled()) return;
        PlayerProfile p = plugin.getProfileManager().getProfile(attacker);
        if (p.isInGrace()) return;

        checkCPS(attacker, p);
        checkVariance(attacker, p);
    }

    private void checkCPS(Player player, PlayerProfile p) {
        double cps = p.getCPS();
        double maxCPS = cfgDouble("max-cps", 16.0);

        if (cps > maxCPS) {
            // Example: 19 CPS against a maximum of 16 gives 3 / 6 = 0.5; 22 CPS or more gives 1.0.
            double conf = Math.min(1.0, (cps - maxCPS) / 6.0);
            flag(player, String.format("CPS[%.1f]", cps), conf);
        }
    }

    private void checkVariance(Player player, PlayerProfile p) {
        double variance = p.getClickVariance();
        double minVariance = cfgDouble("min-variance-ms", 8.0);

        if (variance == Double.MAX_VALUE) return; // no variance value available

        if (variance < minVariance) {
            // Example: a variance of 2 ms against a minimum of 8 gives 0.75; perfectly even clicks
            // give 1.0.
            double conf = 1.0 - (variance / minVariance);
            flag(player, String.format("Variance[%.2fms]", variance), conf);
        }
    }
}
