package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.util.Vector;

/**
 * A bow shoots along the look direction plus a little spread (about 1°) plus the shooter's own
 * motion. With that motion (the last move) taken off the arrow's velocity, a direction more than
 * max-angle off the look direction, on shots drawn to at least min-force, strikes the buffer.
 */
public class BowAimbotA extends Check {

    public BowAimbotA(Sentinel plugin) {
        super(plugin, "bowaimbot-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p) || e.getProjectile() == null || e.getBow() == null
                || e.getBow().getType() != Material.BOW || e.getForce() < cfgD("min-force", 0.8) || globallyExempt(p)) return;
        PlayerData d = data(p);
        Location at = p.getLocation();
        Vector flight = e.getProjectile().getVelocity();
        if (d.lastLocation != null && d.lastLocation.getWorld() == at.getWorld()) {
            flight.subtract(new Vector(at.getX() - d.lastLocation.getX(),
                    p.isOnGround() ? 0 : at.getY() - d.lastLocation.getY(), at.getZ() - d.lastLocation.getZ()));
        }
        if (flight.lengthSquared() < 1e-6) return;
        double angle = Math.toDegrees(flight.angle(at.getDirection()));
        if (angle <= cfgD("max-angle", 10.0)) {
            d.bowAimBuffer = Math.max(0, d.bowAimBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.bowAimBuffer < cfgD("buffer", 2)) return;
        d.bowAimBuffer = 0;
        flag(p, String.format("arrow flew %.1f° off the look direction (force %.2f)", angle, e.getForce()), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
