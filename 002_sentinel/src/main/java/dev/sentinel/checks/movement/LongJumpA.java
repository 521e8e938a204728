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
 * Horizontal distance from take-off (the last ground position) to landing, against base plus
 * per-air-tick blocks for each airborne move, scaled by Speed. A flat sprint-jump covers about 4.3
 * blocks in 11 air moves where the defaults allow 5.4. streak such jumps in a row flag; ice,
 * slime, soul sand, fluids and ceilings at take-off are not judged.
 */
public class LongJumpA extends Check {

    public LongJumpA(Sentinel plugin) {
        super(plugin, "longjump-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1500))
                || Motion.explained(to) || d.longJumpTakeoff == null && Motion.boosted(from)) {
            d.longJumpTakeoff = null;
            return;
        }
        if (!p.isOnGround()) {
            if (d.longJumpTakeoff == null) {
                d.longJumpTakeoff = from.clone();
                d.longJumpAirTicks = 0;
            }
            d.longJumpAirTicks++;
            return;
        }
        Location takeoff = d.longJumpTakeoff;
        d.longJumpTakeoff = null;
        if (takeoff == null) return;
        double dist = Motion.horizontal(takeoff, to);
        double limit = (cfgD("base", 1.0) + d.longJumpAirTicks * cfgD("per-air-tick", 0.4)) * Motion.speedFactor(p);
        if (dist <= limit) {
            d.longJumpStreak = Math.max(0, d.longJumpStreak - 1);
            return;
        }
        if (++d.longJumpStreak < cfgI("streak", 2)) return;
        d.longJumpStreak = 0;
        flag(p, String.format("jumped %.2f blocks in %d air moves (limit %.2f)", dist, d.longJumpAirTicks, limit), 1.0);
    }
}
