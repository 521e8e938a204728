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
 * Walking moves (at least min-step) with the yaw held within max-yaw-drift of where the stretch
 * started: ticks such moves covering min-distance blocks flag. A hand on a mouse always drifts.
 * Opt-in: off unless checks.autowalk-a.enabled is set.
 */
public class AutoWalkA extends Check {

    public AutoWalkA(Sentinel plugin) {
        super(plugin, "autowalk-a");
    }

    @Override
    public boolean enabled() {
        return cfgBool("enabled", false);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double step = Motion.horizontal(from, to);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || step < cfgD("min-step", 0.1)
                || Math.abs(to.getYaw() - d.autoWalkYaw) > cfgD("max-yaw-drift", 0.01)) {
            d.autoWalkYaw = to.getYaw();
            d.straightLineTicks = 0;
            d.autoWalkStepSum = 0;
            return;
        }
        d.straightLineTicks++;
        d.autoWalkStepSum += step;
        if (d.straightLineTicks < cfgI("ticks", 600) || d.autoWalkStepSum < cfgD("min-distance", 80)) return;
        flag(p, String.format("walked %.0f blocks over %d moves with the yaw fixed at %.2f", d.autoWalkStepSum,
                d.straightLineTicks, d.autoWalkYaw), 1.0);
        d.straightLineTicks = 0;
        d.autoWalkStepSum = 0;
    }
}
