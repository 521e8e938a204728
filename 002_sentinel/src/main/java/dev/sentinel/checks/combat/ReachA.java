package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Melee hits from further than a survival arm reaches: eye to the nearest point of the target's
 * hitbox, against max-reach plus a ping allowance (ping / 200, at most 1.5 blocks).
 */
public class ReachA extends Check {

    public ReachA(Sentinel plugin) {
        super(plugin, "reach-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK) return;
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;

        double dist = distanceToHitbox(p.getEyeLocation(), e.getEntity());
        double limit = cfgD("max-reach", 3.15) + Math.min(1.5, p.getPing() / 200.0);
        PlayerData d = data(p);
        if (dist <= limit) {
            d.reachBuffer = Math.max(0, d.reachBuffer - cfgD("buffer-decay", 0.25));
            return;
        }
        if (++d.reachBuffer < cfgD("buffer", 2)) return;
        d.reachBuffer = 0;
        flag(p, String.format("hit %s from %.2f blocks (limit %.2f)", e.getEntity().getType(), dist, limit),
                Math.min(2.0, 1.0 + (dist - limit)));
        if (shouldCancel()) e.setCancelled(true);
    }

    /** Distance from {@code eye} to the closest point of the target's box (width x height, feet at its location). */
    private static double distanceToHitbox(Location eye, Entity target) {
        Location t = target.getLocation();
        double half = target.getWidth() / 2;
        double dx = eye.getX() - clamp(eye.getX(), t.getX() - half, t.getX() + half);
        double dy = eye.getY() - clamp(eye.getY(), t.getY(), t.getY() + target.getHeight());
        double dz = eye.getZ() - clamp(eye.getZ(), t.getZ() - half, t.getZ() + half);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
