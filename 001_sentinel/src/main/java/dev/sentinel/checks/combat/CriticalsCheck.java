package dev.sentinel.checks.combat;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Detects forced critical hits: high damage dealt while the player
 * could not legitimately land a critical.
 */
public class CriticalsCheck extends Check {

    public CriticalsCheck(SentinelAI plugin) {
        super(plugin, "Criticals", CheckCategory.COMBAT);
    }

    public void onAttack(EntityDamageByEntityEvent event, Player attacker) {
        if (!isEnabled()) return;
        PlayerProfile p = plugin.getProfileManager().getProfile(attacker);
        if (p.isInGrace()) return;

        boolean falling = p.getLastDeltaY() < -0.09;
        boolean onGround = attacker.isOnGround();
        boolean inVehicle = attacker.isInsideVehicle();
        boolean onLadder = attacker.isClimbing();
        boolean swimming = attacker.isSwimming();
        boolean sprinting = attacker.isSprinting();

        // Crit-sized damage (1.5 × the attack-damage attribute, as a vanilla crit) while falling and
        // free counts as legitimate; otherwise it builds a forced-crit streak
        if (event.getDamage() >= attacker.getAttribute(Attribute.ATTACK_DAMAGE).getValue() * 1.5) {
            // A falling, airborne, unhindered, non-sprinting high-damage hit lowers the streak by
            // one, never below zero. Any other one raises it. Hits under the damage cutoff leave the
            // streak unchanged.
            if (!onGround && falling && !sprinting && !inVehicle && !onLadder && !swimming) {
                p.setCritStreak(Math.max(0, p.getCritStreak() - 1));
            } else {
                p.setCritStreak(p.getCritStreak() + 1);

                int streakThreshold = cfgInt("streak-threshold", 3);
                if (p.getCritStreak() >= streakThreshold) {
                    // Confidence is streak / 6, so the default threshold of 3 flags at 0.5.
                    double conf = Math.min(1.0, p.getCritStreak() / 6.0);
                    flagAndPrevent(attacker,
                            "Criticals[ground=" + onGround + ",streak=" + p.getCritStreak() + "]", conf, true);
                    // The hit is cancelled and the streak starts over, so the next flag needs a
                    // full streak again.
                    event.setCancelled(true);
                    p.setCritStreak(0);
                }
            }
        }
    }
}
