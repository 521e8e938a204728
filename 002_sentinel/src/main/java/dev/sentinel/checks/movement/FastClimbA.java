package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Height gained while on a ladder, vine or the like, over windows of at least window-ms. Vanilla
 * climbs 0.1176 a tick (2.35 blocks/s); a jump at the foot adds about 0.7 to the first second, so
 * more than max-per-second flags.
 */
public class FastClimbA extends Check {

    public FastClimbA(Sentinel plugin) {
        super(plugin, "fastclimb-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        long now = System.currentTimeMillis();
        if (!p.isClimbing() || movementGloballyExempt(p) || d.isMovementExempt(p)
                || d.recentVelocity(cfgI("velocity-grace-ms", 1000)) || Motion.inFluid(to)) {
            d.climbWindowUp = 0;
            d.climbWindowStart = now;
            return;
        }
        d.climbWindowUp += Math.max(0, to.getY() - from.getY());
        long elapsed = now - d.climbWindowStart;
        if (elapsed < cfgI("window-ms", 1000)) return;
        double rate = d.climbWindowUp * 1000.0 / elapsed, limit = cfgD("max-per-second", 3.4);
        d.climbWindowUp = 0;
        d.climbWindowStart = now;
        if (rate <= limit) return;
        flag(p, String.format("climbed %.2f blocks/s on %s (limit %.2f)", rate, to.getBlock().getType(), limit), 1.0);
        correctMovement(p, from);
    }
}
