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
 * Rising moves beside a wall with no block under the feet (whatever the client says about ground)
 * held to vanilla physics: the first move off the ground may rise the jump speed, each later one
 * at most (dy - 0.08) * 0.98. Rising more than tolerance above that is a strike, any other move
 * in the air takes one back; streak strikes flag.
 */
public class SpiderB extends Check {

    public SpiderB(Sentinel plugin) {
        super(plugin, "spider-b");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || p.hasPotionEffect(PotionEffectType.LEVITATION) || Motion.explained(from) || Motion.explained(to)
                || Motion.standing(to)) {
            d.spiderBPrevDy = Double.NaN;
            return;
        }
        double dy = to.getY() - from.getY(), prev = d.spiderBPrevDy;
        double expected = Double.isNaN(prev) ? Motion.jumpSpeed(p) : (prev - Motion.GRAVITY) * Motion.DRAG;
        d.spiderBPrevDy = dy;
        if (dy <= 0 || dy <= expected + cfgD("tolerance", 0.03) || !Motion.wallBeside(to)) {
            d.spiderBStreak = Math.max(0, d.spiderBStreak - 1);
            return;
        }
        if (++d.spiderBStreak < cfgI("streak", 3)) return;
        d.spiderBStreak = 0;
        flag(p, String.format("rose %.3f beside a wall where physics allows %.3f", dy, expected), 1.0);
    }
}
