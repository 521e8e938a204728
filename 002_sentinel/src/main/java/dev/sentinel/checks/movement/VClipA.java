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
 * A move of more than max-dy up or down right after one of at most standing-dy (a standing
 * start): from rest a jump rises 0.42 (more with Jump Boost, allowed) and a fall starts at 0.08.
 */
public class VClipA extends Check {

    public VClipA(Sentinel plugin) {
        super(plugin, "vclip-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double dy = to.getY() - from.getY(), prev = d.vclipPrevDy;
        d.vclipPrevDy = dy;
        if (Math.abs(dy) <= cfgD("max-dy", 1.0) || Math.abs(prev) > cfgD("standing-dy", 0.1)
                || dy > 0 && dy <= Motion.jumpSpeed(p) || movementGloballyExempt(p) || d.isMovementExempt(p)
                || d.recentVelocity(cfgI("velocity-grace-ms", 1000)) || Motion.explained(from)) return;
        flag(p, String.format("moved %.2f blocks %s in one move from a standing start", Math.abs(dy), dy > 0 ? "up" : "down"), 1.0);
        correctMovement(p, from);
    }
}
