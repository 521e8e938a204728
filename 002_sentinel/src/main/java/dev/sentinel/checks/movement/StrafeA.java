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
 * Air control: from the third airborne move on (the first two still carry ground friction), a
 * move's horizontal motion is the last one times 0.91 plus at most 0.026 of input. A change
 * beyond max-accel plus tolerance is a strike, a move within it takes one back; streak strikes
 * flag. Moves near walls (collisions), climbables, fluids or bouncy blocks are not judged.
 */
public class StrafeA extends Check {

    private static final double AIR_DRAG = 0.91;

    public StrafeA(Sentinel plugin) {
        super(plugin, "strafe-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double vx = to.getX() - from.getX(), vz = to.getZ() - from.getZ();
        double pvx = d.strafePrevVx, pvz = d.strafePrevVz;
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || p.isOnGround() || Motion.standing(from) || Motion.standing(to) || Motion.explained(from)
                || Motion.explained(to) || Motion.wallBeside(from) || Motion.wallBeside(to)) {
            d.strafePrevVx = d.strafePrevVz = Double.NaN;
            return;
        }
        d.strafePrevVx = vx;
        d.strafePrevVz = vz;
        if (Double.isNaN(pvx)) return;
        double change = Math.hypot(vx - pvx * AIR_DRAG, vz - pvz * AIR_DRAG);
        double limit = cfgD("max-accel", 0.026) + cfgD("tolerance", 0.01);
        if (change <= limit) {
            d.strafeStreak = Math.max(0, d.strafeStreak - 1);
            return;
        }
        if (++d.strafeStreak < cfgI("streak", 3)) return;
        d.strafeStreak = 0;
        flag(p, String.format("changed air motion by %.3f in one move (air control allows %.3f)", change, limit), 1.0);
        correctMovement(p, from);
    }
}
