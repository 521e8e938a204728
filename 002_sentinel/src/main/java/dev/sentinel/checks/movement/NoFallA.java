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
 * Ground spoofing: the client reports on-ground while nothing under its footprint could hold it
 * (no collidable block within 0.55 below, which covers fences and walls, no fluid or climbable,
 * no entity such as a boat to stand on). spoof-moves such moves in a row flag.
 */
public class NoFallA extends Check {

    public NoFallA(Sentinel plugin) {
        super(plugin, "nofall-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (!p.isOnGround() || movementGloballyExempt(p) || d.isMovementExempt(p) || Motion.supported(to)
                || Motion.explained(to) || Motion.entityUnder(p)) {
            d.groundSpoofTicks = 0;
            return;
        }
        if (++d.groundSpoofTicks < cfgI("spoof-moves", 3)) return;
        d.groundSpoofTicks = 0;
        flag(p, String.format("claims ground at y %.2f with air below (fell %.2f this move)",
                to.getY(), e.getFrom().getY() - to.getY()), 1.0);
        correctMovement(p, d.lastGroundLocation);
    }
}
