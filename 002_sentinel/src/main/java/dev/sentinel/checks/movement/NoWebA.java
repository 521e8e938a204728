package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Moves that start and end with a cobweb in the player's box: a web scales each move by 0.25
 * across and 0.05 up or down (walking about 0.03, falling about 0.004 a move), so more than
 * max-horizontal or max-vertical, ticks moves in a row, flags.
 */
public class NoWebA extends Check {

    public NoWebA(Sentinel plugin) {
        super(plugin, "noweb-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double h = Motion.horizontal(from, to), v = Math.abs(to.getY() - from.getY());
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || !Motion.inBox(from, m -> m == Material.COBWEB) || !Motion.inBox(to, m -> m == Material.COBWEB)
                || h <= cfgD("max-horizontal", 0.1) && v <= cfgD("max-vertical", 0.1)) {
            d.noWebTicks = 0;
            return;
        }
        if (++d.noWebTicks < cfgI("ticks", 3)) return;
        d.noWebTicks = 0;
        flag(p, String.format("moved %.3f across and %.3f up/down in a cobweb", h, v), 1.0);
        correctMovement(p, from);
    }
}
