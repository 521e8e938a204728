package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Attacking or mining with items still in the 2x2 crafting grid of the player's own inventory.
 * Closing the inventory hands those items back, and a player can neither hit nor dig with it
 * open; an xcarry module never sends the close, keeping the grid as extra storage. Every buffer
 * such actions flag; a clean one takes one off.
 */
public class XCarryA extends Check {

    public XCarryA(Sentinel plugin) {
        super(plugin, "xcarry-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (e.getDamager() instanceof Player p && e.getCause() == DamageCause.ENTITY_ATTACK) judge(p, "attacked", e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        judge(e.getPlayer(), "mined", e);
    }

    private void judge(Player p, String what, Cancellable e) {
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE) return;
        Inventory top = p.getOpenInventory().getTopInventory();
        if (top.getType() != InventoryType.CRAFTING) return;
        int loaded = 0;
        for (int slot = 1; slot < top.getSize(); slot++) {
            ItemStack it = top.getItem(slot);
            if (it != null && !it.getType().isAir()) loaded++;
        }
        PlayerData d = data(p);
        if (loaded == 0) {
            d.xCarryBuffer = Math.max(0, d.xCarryBuffer - 1);
            return;
        }
        if (++d.xCarryBuffer < cfgI("buffer", 2)) return;
        d.xCarryBuffer = 0;
        flag(p, what + " with " + loaded + " crafting-grid slot(s) loaded", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
