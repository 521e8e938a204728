package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Moves made sprinting while a container screen is open, once the player has got further than
 * max-drift blocks (the run-out of momentum) from where it opened: a screen takes the movement
 * keys away and drops the sprint. Every buffer such moves flag. Knockback and the movement-exempt
 * states (vehicles, flight, gliding, ...) are not judged.
 */
public class InventoryMoveA extends Check {

    public InventoryMoveA(Sentinel plugin) {
        super(plugin, "inventorymove-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        PlayerData d = data(p);
        d.invMoveLastLoc = p.getLocation();
        d.invMoveBuffer = 0;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player p) data(p).invMoveLastLoc = null;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        Location opened = d.invMoveLastLoc, to = e.getTo();
        if (opened == null || to == null || !p.isSprinting() || to.getWorld() != opened.getWorld()) return;
        if (p.getOpenInventory().getType() == InventoryType.CRAFTING) {   // no container open any more
            d.invMoveLastLoc = null;
            return;
        }
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))) return;
        double drift = Math.hypot(to.getX() - opened.getX(), to.getZ() - opened.getZ());
        if (drift <= cfgD("max-drift", 1.0) || Math.hypot(to.getX() - e.getFrom().getX(), to.getZ() - e.getFrom().getZ()) < 0.05) return;
        if (++d.invMoveBuffer < cfgD("buffer", 3)) return;
        d.invMoveBuffer = 0;
        flag(p, String.format("sprinted %.2f blocks with a %s open", drift, p.getOpenInventory().getType()), 1.0);
    }
}
