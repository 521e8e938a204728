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
 * Ground moves (on the ground before and after) while blocking or grace-ms into using an item:
 * vanilla cuts input to a fifth (walking about 0.043 a move), so more than max-speed (scaled by
 * Speed) is a strike and a slow move takes one back; strikes strikes flag.
 */
public class NoSlowA extends Check {

    public NoSlowA(Sentinel plugin) {
        super(plugin, "noslow-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        boolean slowed = (d.usingItem || p.isBlocking())
                && System.currentTimeMillis() - d.itemUseStart >= cfgI("grace-ms", 300);
        if (!slowed || movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || !p.isOnGround() || !Motion.standing(from) || Motion.boosted(from)) return;
        double speed = Motion.horizontal(from, to), limit = cfgD("max-speed", 0.13) * Motion.speedFactor(p);
        if (speed <= limit) {
            d.noSlowStrikes = Math.max(0, d.noSlowStrikes - 1);
            return;
        }
        if (++d.noSlowStrikes < cfgI("strikes", 5)) return;
        d.noSlowStrikes = 0;
        flag(p, String.format("moved %.3f a tick while %s (limit %.3f)", speed,
                p.isBlocking() ? "blocking" : "using " + d.itemUseType, limit), 1.0);
        correctMovement(p, from);
    }
}
