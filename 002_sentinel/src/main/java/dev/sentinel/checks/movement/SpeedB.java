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
 * Ground moves after a ground move, against vanilla friction: a move may carry 0.546 of the last
 * one (block friction 0.6 x 0.91) plus one tick's sprint acceleration, 0.13 scaled by Speed and
 * walk speed, plus tolerance. Beyond that is a strike, an allowed move takes one back; streak
 * strikes flag. Ice, slime, soul sand, fluids and ceilings are not judged.
 */
public class SpeedB extends Check {

    private static final double FRICTION = 0.546, SPRINT_ACCEL = 0.13;

    public SpeedB(Sentinel plugin) {
        super(plugin, "speed-b");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || !p.isOnGround() || Motion.boosted(from)) {
            d.speedBPrev = -1;
            return;
        }
        double moved = Motion.horizontal(from, to), prev = d.speedBPrev;
        d.speedBPrev = moved;
        if (prev < 0) return;
        double accel = SPRINT_ACCEL * Motion.speedFactor(p) * Math.max(1, p.getWalkSpeed() / 0.2);
        double limit = prev * FRICTION + accel + cfgD("tolerance", 0.02);
        if (moved <= limit) {
            d.speedBStreak = Math.max(0, d.speedBStreak - 1);
            return;
        }
        if (++d.speedBStreak < cfgI("streak", 3)) return;
        d.speedBStreak = 0;
        flag(p, String.format("ground move %.3f after %.3f (friction allows %.3f)", moved, prev, limit), 1.0);
        correctMovement(p, from);
    }
}
