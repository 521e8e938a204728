/*
 * Flags melee hits whose target lies horizontally outside the attacker's view. Each direct attack
 * compares the eye's yaw with the flat direction to the target's feet, takes off the angle the
 * target's footprint covers, and checks the result against max-angle. A per-player angleBuffer
 * grows by one on each wide hit and decays on in-range ones, so only repeated wide hits flag.
 */
package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Hits landing outside the player's view: the horizontal angle between the look direction and the
 * target, less the angle the target's own half-width covers, against max-angle.
 */
public class KillAuraB extends Check {

    public KillAuraB(Sentinel plugin) {
        super(plugin, "killaura-b");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        Entity target = e.getEntity();
        Location eye = p.getEyeLocation(), t = target.getLocation();
        double dx = t.getX() - eye.getX(), dz = t.getZ() - eye.getZ();
        double dist = Math.hypot(dx, dz);
        // Half the footprint's diagonal, the reach of its corners from the centre: a width of 0.6
        // gives about 0.42.
        double half = target.getWidth() / 2 * Math.sqrt(2);
        if (dist <= half) return;   // standing inside the target's footprint: no usable direction

        double yaw = Math.toRadians(eye.getYaw());
        // Dot product of the look direction with the unit vector to the target: yaw 0 looks along
        // +z, so a target at dz=2, dx=0 gives cos 1.
        double cos = (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / dist;
        // The clamp keeps rounding just past ±1 from turning acos into NaN.
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos)))) - Math.toDegrees(Math.atan(half / dist));
        PlayerData d = data(p);
        if (angle <= cfgD("max-angle", 92.0)) {
            d.angleBuffer = Math.max(0, d.angleBuffer - cfgD("buffer-decay", 0.25));
            return;
        }
        if (++d.angleBuffer < cfgD("buffer", 2)) return;
        // Resets after flagging, so the next flag needs a fresh run of wide hits.
        d.angleBuffer = 0;
        flag(p, String.format("hit %s %.0f° off the look direction", target.getType(), angle), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
