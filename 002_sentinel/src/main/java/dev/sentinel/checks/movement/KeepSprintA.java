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
 * Moves made while the server still has the player sprinting although they are blocking or have
 * been using an item (eating, drinking, drawing) for grace-ms: ticks in a row flag. Vanilla drops
 * sprint the moment an item is used.
 */
public class KeepSprintA extends Check {

    public KeepSprintA(Sentinel plugin) {
        super(plugin, "keepsprint-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        boolean slowed = p.isBlocking()
                || d.usingItem && System.currentTimeMillis() - d.itemUseStart >= cfgI("grace-ms", 250);
        if (!p.isSprinting() || !slowed || movementGloballyExempt(p) || d.isMovementExempt(p)
                || Motion.horizontal(from, to) < cfgD("min-step", 0.05)) {
            d.keepSprintStreak = 0;
            return;
        }
        if (++d.keepSprintStreak < cfgI("ticks", 10)) return;
        d.keepSprintStreak = 0;
        flag(p, "kept sprinting while " + (p.isBlocking() ? "blocking" : "using " + d.itemUseType), 1.0);
    }
}
