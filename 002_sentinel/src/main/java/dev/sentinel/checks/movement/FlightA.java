package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Airborne moves held to vanilla gravity: after a move in the air the next rise may be at most
 * (dy - 0.08) * 0.98, after a move on the ground at most the jump speed. Rising or hovering above
 * that for buffer moves flags. Ground is what the client claims (a false claim is nofall-a's);
 * climbables, fluids, webs and bouncy blocks around the player explain any motion.
 */
public class FlightA extends Check {

    public FlightA(Sentinel plugin) {
        super(plugin, "flight-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1500))
                || p.hasPotionEffect(PotionEffectType.LEVITATION) || p.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || Motion.explained(from) || Motion.explained(to)) {
            d.predSeeded = false;
            d.predAirTicks = 0;
            return;
        }
        double dy = to.getY() - from.getY();
        boolean judged = d.predSeeded;
        double expected = d.predAirTicks == 0 ? Motion.jumpSpeed(p) : (d.predPrevDy - Motion.GRAVITY) * Motion.DRAG;
        d.predSeeded = true;
        d.predPrevDy = dy;
        if (p.isOnGround()) {
            d.predAirTicks = 0;
            d.predBuffer = Math.max(0, d.predBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        d.predAirTicks++;
        if (!judged || dy - expected <= cfgD("tolerance", 0.03)) return;
        if (++d.predBuffer < cfgD("buffer", 3)) return;
        d.predBuffer = 0;
        flag(p, String.format("dy %.3f where gravity allows %.3f (%d moves in the air)", dy, expected, d.predAirTicks), 1.0);
        correctMovement(p, from);
    }
}
