package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Horizontal speed against a per-move allowance: 0.292 blocks (sprinting on the ground) plus
 * 0.084 per Speed level plus walk-speed changes. One move may reach instant-multiplier times
 * that (the take-off of a sprint jump is about 2x); each window of at least a second may average
 * average-multiplier times it (sprint-jumping averages about 1.22x). Ice, slime, soul sand,
 * fluids and a ceiling over the head (head-hitter jumps) are not judged.
 */
public class SpeedA extends Check {

    public SpeedA(Sentinel plugin) {
        super(plugin, "speed-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        long now = System.currentTimeMillis();
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || Motion.boosted(from)) {
            d.windowDistance = 0;
            d.windowStart = now;
            return;
        }
        double moved = Motion.horizontal(from, to);
        double base = allowance(p);
        double instant = base * cfgD("instant-multiplier", 2.2);
        if (moved > instant) {
            strike(p, d, String.format("moved %.3f blocks in one move (limit %.3f)", moved, instant), from);
            return;
        }
        d.windowDistance += moved;
        long elapsed = now - d.windowStart;
        if (elapsed < 1000) return;
        double perSecond = d.windowDistance * 1000.0 / elapsed, limit = base * 20 * cfgD("average-multiplier", 1.35);
        d.windowDistance = 0;
        d.windowStart = now;
        if (perSecond > limit) {
            strike(p, d, String.format("%.2f blocks/s (limit %.2f)", perSecond, limit), from);
        } else {
            d.speedStrikes = Math.max(0, d.speedStrikes - 1);
        }
    }

    private void strike(Player p, PlayerData d, String detail, Location from) {
        if (++d.speedStrikes < cfgI("strikes", 2)) return;
        d.speedStrikes = 0;
        flag(p, detail, 1.0);
        correctMovement(p, from);
    }

    private static double allowance(Player p) {
        double max = 0.292;
        PotionEffect speed = p.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) max += 0.084 * (speed.getAmplifier() + 1);
        if (p.getWalkSpeed() > 0.2f) max += (p.getWalkSpeed() - 0.2f) * 1.4;
        return max;
    }
}
