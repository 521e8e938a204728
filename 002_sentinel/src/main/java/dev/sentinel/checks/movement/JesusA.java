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
 * Feet above a fluid surface (fluid under every corner of the footprint, the feet block clear),
 * nothing to stand on (lily pads, frosted ice and boats are), and the height held within max-bob
 * of the last move: ticks such moves in a row flag. A swimmer's feet are in the fluid, and a jump
 * out of it falls back within a few moves.
 */
public class JesusA extends Check {

    public JesusA(Sentinel plugin) {
        super(plugin, "jesus-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || Math.abs(to.getY() - from.getY()) > cfgD("max-bob", 0.15) || !onSurface(to) || Motion.entityUnder(p)) {
            d.waterWalkTicks = 0;
            return;
        }
        if (++d.waterWalkTicks < cfgI("ticks", 8)) return;
        d.waterWalkTicks = 0;
        flag(p, String.format("walked on %s at y %.2f", to.clone().add(0, -0.1, 0).getBlock().getType(), to.getY()), 1.0);
        correctMovement(p, from);
    }

    private static boolean onSurface(Location l) {
        if (Motion.inFluid(l) || !l.getBlock().isPassable()) return false;
        for (double dx : Motion.FOOT)
            for (double dz : Motion.FOOT) {
                if (!l.clone().add(dx, -0.1, dz).getBlock().isLiquid()) return false;
            }
        return true;
    }
}
