package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.util.Vector;

/**
 * After the server pushes a player horizontally by at least min-velocity blocks a tick, the player
 * has to get min-taken-ratio (0.35 by default, less 0.1 x ping / 200) of one tick's push away from where
 * the push began within ping + window-ms. A push that is not taken is a strike; strikes of the last
 * samples pushes flag. Pushes into a wall, or in fluids, webs or on climbables, are not judged.
 */
public class VelocityA extends Check {

    public VelocityA(Sentinel plugin) {
        super(plugin, "velocity-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent e) {
        Player p = e.getPlayer();
        Vector v = e.getVelocity();
        Location at = p.getLocation();
        PlayerData d = data(p);
        d.kbPending = false;
        double h = Math.hypot(v.getX(), v.getZ());
        if (h < cfgD("min-velocity", 0.1) || blocked(at, v.getX() / h, v.getZ() / h)) return;
        d.kbPending = true;
        d.kbAppliedAt = System.currentTimeMillis();
        d.kbExpectedH = h;
        d.kbStartX = at.getX();
        d.kbStartZ = at.getZ();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        Location to = e.getTo();
        if (!d.kbPending || to == null) return;
        if (movementGloballyExempt(p) || d.isMovementExempt(p)) { d.kbPending = false; return; }
        double ratio = Math.hypot(to.getX() - d.kbStartX, to.getZ() - d.kbStartZ) / d.kbExpectedH;
        double min = cfgD("min-taken-ratio", 0.35) - 0.1 * Math.min(1.5, p.getPing() / 200.0);
        boolean expired = System.currentTimeMillis() - d.kbAppliedAt > p.getPing() + cfgI("window-ms", 250);
        if (ratio < min && !expired) return;
        d.kbPending = false;
        d.kbRatios.addLast(Math.min(1.0, ratio));
        while (d.kbRatios.size() > cfgI("samples", 5)) d.kbRatios.removeFirst();
        if (ratio >= min) return;
        long strikes = d.kbRatios.stream().filter(r -> r < min).count();
        if (strikes < cfgI("strikes", 2)) return;
        d.kbRatios.clear();
        flag(p, String.format("took %.0f%% of a %.2f-block knockback (%d of the last pushes eaten)",
                ratio * 100, d.kbExpectedH, strikes), 1.0);
    }

    /** A wall within 0.8 blocks in the push direction, at the feet or head, or a medium that damps it. */
    private static boolean blocked(Location at, double nx, double nz) {
        Location ahead = at.clone().add(nx * 0.8, 0, nz * 0.8);
        return damped(at) || !ahead.getBlock().isPassable() || !ahead.add(0, 1, 0).getBlock().isPassable();
    }

    /** Feet in a fluid or a web, or on a ladder, vine or scaffolding, which damp a push. */
    static boolean damped(Location at) {
        Material feet = at.getBlock().getType();
        return feet == Material.WATER || feet == Material.LAVA || feet == Material.COBWEB || feet == Material.LADDER
                || feet == Material.VINE || feet == Material.SCAFFOLDING;
    }
}
