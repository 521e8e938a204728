package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

/**
 * After the server pushes a player up by at least min-velocity blocks a tick (a hit on the ground
 * gives 0.4), the player has to rise min-rise-ratio of that above where the push began within
 * ping + window-ms. Pushes under a ceiling, or in fluids, webs or on climbables, are not judged.
 */
public class VelocityVA extends Check {

    public VelocityVA(Sentinel plugin) {
        super(plugin, "velocityv-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent e) {
        Player p = e.getPlayer();
        Location at = p.getLocation();
        PlayerData d = data(p);
        double vy = e.getVelocity().getY();
        d.kbvPending = vy >= cfgD("min-velocity", 0.2) && at.clone().add(0, 2.2, 0).getBlock().isPassable()
                && !VelocityA.damped(at);
        d.kbvAppliedAt = System.currentTimeMillis();
        d.kbvExpectedV = vy;
        d.kbvStartY = at.getY();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        Location to = e.getTo();
        if (!d.kbvPending || to == null) return;
        if (movementGloballyExempt(p) || d.isMovementExempt(p)) { d.kbvPending = false; return; }
        double rise = to.getY() - d.kbvStartY;
        if (rise >= cfgD("min-rise-ratio", 0.35) * d.kbvExpectedV) { d.kbvPending = false; return; }
        if (System.currentTimeMillis() - d.kbvAppliedAt <= p.getPing() + cfgI("window-ms", 250)) return;
        d.kbvPending = false;
        flag(p, String.format("rose %.3f blocks after a %.2f upward knockback", Math.max(0, rise), d.kbvExpectedV), 1.0);
    }
}
