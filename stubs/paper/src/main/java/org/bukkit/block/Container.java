// Stand-in for the Paper API: org.bukkit.block.Container, written from Sentinel's calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/** A block with an inventory (barrel, shulker box, hopper, furnace, ...); the items live in the world. */
public class Container extends CraftBlockState implements InventoryHolder {
    private final InventoryType inventoryType;

    public Container(Block block, InventoryType inventoryType) {
        super(block);
        this.inventoryType = inventoryType;
    }

    /** The items stored at this block (shared by every state and inventory made for it). */
    protected ItemStack[] storage() {
        return block.getWorld().tileData(getX(), getY(), getZ(), () -> new ItemStack[inventoryType.getDefaultSize()]);
    }

    /** The live inventory of this block. */
    @Override
    public Inventory getInventory() {
        return new Inventory(this, inventoryType, storage(), inventoryType.getDefaultTitle());
    }

}
