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
 * Sprinting moves (at least min-step) at a food level of max-food or less, where vanilla refuses
 * or stops a sprint: ticks in a row flag (a sprint that runs as the bar drops to 6 ends at once).
 */
public class SprintHackA extends Check {

    public SprintHackA(Sentinel plugin) {
        super(plugin, "sprinthack-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (!p.isSprinting() || p.getFoodLevel() > cfgI("max-food", 6) || Motion.horizontal(from, to) < cfgD("min-step", 0.1)
                || movementGloballyExempt(p) || d.isMovementExempt(p)) {
            d.sprintLowFoodTicks = 0;
            return;
        }
        if (++d.sprintLowFoodTicks < cfgI("ticks", 10)) return;
        d.sprintLowFoodTicks = 0;
        flag(p, "sprinting at food level " + p.getFoodLevel(), 1.0);
    }
}
