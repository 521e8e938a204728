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
 * Moves of at least min-step across that start and end with both the feet and the head block full
 * solid cubes (solid and occluding, so no slabs, stairs, glass or fences): moves in a row flag.
 * Vanilla only nudges a stuck player out slowly.
 */
public class PhaseA extends Check {

    public PhaseA(Sentinel plugin) {
        super(plugin, "phase-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || Motion.horizontal(from, to) < cfgD("min-step", 0.12)
                || !inside(from) || !inside(to)) {
            d.phaseStreak = 0;
            return;
        }
        if (++d.phaseStreak < cfgI("moves", 3)) return;
        d.phaseStreak = 0;
        flag(p, String.format("moved through %s with the head in %s", to.clone().add(0, 0.1, 0).getBlock().getType(),
                to.clone().add(0, 1.5, 0).getBlock().getType()), 1.0);
        correctMovement(p, from);
    }

    private static boolean inside(Location l) {
        for (double dy : new double[]{0.1, 1.5}) {
            Material m = l.clone().add(0, dy, 0).getBlock().getType();
            if (!m.isSolid() || !m.isOccluding()) return false;
        }
        return true;
    }
}
