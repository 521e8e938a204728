/*
 * Counts a player's clicks on the top, container slots of an open view and flags when more than
 * max-clicks fall within window-ms. Both handlers share the click-time list in PlayerData. Opening
 * any inventory empties that list, so counts never carry over from one container to the next.
 */
package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;

/**
 * Clicks on the slots of an open container (not the player's own inventory): more than
 * max-clicks within window-ms flags. Each container opened starts the count over.
 */
public class ChestStealerA extends Check {

    public ChestStealerA(Sentinel plugin) {
        super(plugin, "cheststealer-a");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onOpen(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player p) data(p).containerClicks.clear();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        InventoryType type = e.getView().getType();
        // Raw slots from 0 up to the top inventory's size belong to the container. Higher raw
        // slots are the player's own inventory, and negative ones are clicks outside the window.
        // CRAFTING, CREATIVE and PLAYER views have no container on top.
        if (type == InventoryType.CRAFTING || type == InventoryType.CREATIVE || type == InventoryType.PLAYER
                || e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE) return;
        PlayerData d = data(p);
        long window = cfgI("window-ms", 500);
        int count = rateWindowCount(d.containerClicks, System.currentTimeMillis(), window);
        // With the defaults, the ninth click within 500 ms flags, since 9 > 8.
        if (count <= cfgI("max-clicks", 8)) return;
        // Emptying the list means the next flag needs a fresh burst, rather than every further
        // click flagging again.
        d.containerClicks.clear();
        flag(p, count + " clicks in a " + type + " within " + window + " ms", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
