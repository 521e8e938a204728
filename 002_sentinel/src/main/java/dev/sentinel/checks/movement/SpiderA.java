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
 * Rising airborne moves against a wall with no climbable or fluid around: climb-ticks of them
 * (a falling move takes two back, a rise away from the wall one, landing clears them) that add up
 * to more than a jump's height flag. A vanilla jump rises on 6 moves.
 */
public class SpiderA extends Check {

    public SpiderA(Sentinel plugin) {
        super(plugin, "spider-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double dy = to.getY() - from.getY();
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || p.hasPotionEffect(PotionEffectType.LEVITATION) || Motion.explained(from) || Motion.explained(to)
                || p.isOnGround()) {
            d.spiderTicks = 0;
        } else if (dy <= 0.01) {
            d.spiderTicks = Math.max(0, d.spiderTicks - 2);
        } else if (!Motion.wallBeside(to)) {
            d.spiderTicks = Math.max(0, d.spiderTicks - 1);
        } else {
            d.spiderTicks++;
            d.spiderRise += dy;
        }
        if (d.spiderTicks == 0) d.spiderRise = 0;
        if (d.spiderTicks < cfgI("climb-ticks", 8) || d.spiderRise <= Motion.jumpHeight(p)) return;
        flag(p, String.format("climbed %.2f up a wall over %d moves", d.spiderRise, d.spiderTicks), 1.0);
        d.spiderTicks = 0;
        d.spiderRise = 0;
        correctMovement(p, from);
    }
}
