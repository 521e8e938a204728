package dev.sentinel.checks.combat;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Detects reach hacks by measuring the distance between the attacker's
 * eye position and the nearest point of the target's hitbox.
 * Compensates for ping and server lag with extra leniency.
 */
public class ReachCheck extends Check {

    private static final double VANILLA_REACH = 3.0;

    public ReachCheck(SentinelAI plugin) {
        super(plugin, "Reach", CheckCategory.COMBAT);
    }

    public void onAttack(EntityDamageByEntityEvent event, Player attacker) {
        if (!isEnabled()) return;

        Entity victim = event.getEntity();
        PlayerProfile p = plugin.getProfileManager().getProfile(attacker);
        if (p.isInGrace()) return;

        // Measures 3D distance from the eyes to the nearest point of the target's hitbox, as vanilla
        // reach does.
        Vector eye = attacker.getEyeLocation().toVector();
        BoundingBox box = victim.getBoundingBox();
        double dist = eye.distance(Vector.getMaximum(box.getMin(), Vector.getMinimum(eye, box.getMax())));
        double maxReach = cfgDouble("max-reach", 3.15);
        double pingBuf = p.getPingLeniency();

        // TPS leniency
        double tpsBuf = plugin.getTpsMonitor().isLagging() ? 0.2 : 0.0;
        // Example: 3.15 plus the ping leniency, plus 0.2 while the server is lagging.
        double limit = maxReach + pingBuf + tpsBuf;

        if (dist > limit) {
            // Excess is measured from maxReach, not from the limit. Leniency only decides whether
            // to flag. Example: 3.75 blocks gives 0.6 / 0.8 = 0.75.
            double excess = dist - maxReach;
            double conf = Math.min(1.0, excess / 0.8);
            flagAndPrevent(attacker,
                    String.format("Reach[%.2fb]", dist), conf, true);
            event.setCancelled(true);
        }
    }
}
