// Stand-in for the Paper API: org.bukkit.inventory.InventoryHolder, written from Sentinel's calls.
package org.bukkit.inventory;

/** Something that owns an inventory: a player, a container block, a double chest, or a plug-in's own holder. */
public interface InventoryHolder {
    Inventory getInventory();
}
