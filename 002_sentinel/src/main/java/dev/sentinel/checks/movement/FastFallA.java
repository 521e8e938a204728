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
 * Airborne moves dropping more than gravity allows: after a move of dy the next may fall at most to
 * (dy - 0.08) * 0.98, less tolerance (which also covers two slow ticks at a jump's apex merged
 * into one move). streak such moves in a row flag. Landing moves are not judged.
 */
public class FastFallA extends Check {

    public FastFallA(Sentinel plugin) {
        super(plugin, "fastfall-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double dy = to.getY() - from.getY(), prev = d.fastFallPrevDy;
        d.fastFallPrevDy = dy;
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || Motion.explained(from) || Motion.explained(to) || p.isOnGround() || Motion.standing(to)) {
            d.fastFallStreak = 0;
            return;
        }
        double expected = (prev - Motion.GRAVITY) * Motion.DRAG;
        if (dy >= expected - cfgD("tolerance", 0.1)) {
            d.fastFallStreak = Math.max(0, d.fastFallStreak - 1);
            return;
        }
        if (++d.fastFallStreak < cfgI("streak", 2)) return;
        d.fastFallStreak = 0;
        flag(p, String.format("fell %.3f in one move where gravity allows %.3f", -dy, -expected), 1.0);
        correctMovement(p, from);
    }
}
