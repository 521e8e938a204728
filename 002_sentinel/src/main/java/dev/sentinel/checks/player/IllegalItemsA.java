/*
 * Four event handlers each pass one item to judge, which flags a stack larger than its type allows
 * or an enchantment above its maximum level. judge can cancel the event that carried the item. The
 * click handler checks the clicked slot first and tries the cursor only when that did not flag, so
 * one click flags at most once.
 */
package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;

import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Items a survival player handles (clicked in an inventory, held, used, picked up) stacked past
 * their type's maximum or carrying an enchantment above its maximum level. Creative players can
 * make any item and are not judged.
 */
public class IllegalItemsA extends Check {

    public IllegalItemsA(Sentinel plugin) {
        super(plugin, "illegalitems-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        if (!judge(p, e.getCurrentItem(), "clicked", e)) judge(p, e.getCursor(), "had on the cursor", e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        judge(e.getPlayer(), e.getPlayer().getInventory().getItem(e.getNewSlot()), "held", e);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onUse(PlayerInteractEvent e) {
        // With no ignoreCancelled, interacts that arrive already cancelled, such as air clicks,
        // are still judged.
        judge(e.getPlayer(), e.getItem(), "used", e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (e.getEntity() instanceof Player p) judge(p, e.getItem().getItemStack(), "picked up", e);
    }

    /** Flags an illegal item; true when it did. */
    private boolean judge(Player p, ItemStack item, String how, Cancellable e) {
        // Null or air items, creative players and exempt players return false, which lets onClick
        // go on to the cursor item.
        if (item == null || item.getType().isAir() || p.getGameMode() == GameMode.CREATIVE || globallyExempt(p)) return false;
        String why = null;
        // An oversized stack is reported on its own, and enchantments are scanned only when the
        // amount is within the maximum. For example, 65 ender pearls, whose maximum is 16, give "a
        // stack of 65 (max 16)".
        if (item.getAmount() > item.getMaxStackSize()) {
            why = "a stack of " + item.getAmount() + " (max " + item.getMaxStackSize() + ")";
        } else {
            for (Map.Entry<Enchantment, Integer> en : item.getEnchantments().entrySet()) {
                // The first over-level enchantment ends the scan, so only one is named, and the
                // map's iteration order decides which one.
                if (en.getValue() > en.getKey().getMaxLevel()) {
                    // The chain runs from the enchantment to its NamespacedKey to the key's bare
                    // name, without the namespace.
                    why = en.getKey().getKey().getKey() + " " + en.getValue() + " (max " + en.getKey().getMaxLevel() + ")";
                    break;
                }
            }
        }
        if (why == null) return false;
        flag(p, how + " " + item.getType() + " with " + why, 1.0);
        // The flag is recorded and true is returned whether or not the event is cancelled.
        if (shouldCancel()) e.setCancelled(true);
        return true;
    }
}
