// Stand-in for the Paper API: org.bukkit.block.Chest, written from Sentinel's calls.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.event.inventory.InventoryType;

/** A chest; next to a chest of the same kind (north/south/east/west) it forms a double chest. */
public class Chest extends Container {
    public Chest(Block block) {
        super(block, InventoryType.CHEST);
    }

    /** The single chest's own 27 slots. */
    public Inventory getBlockInventory() {
        return super.getInventory();
    }

    /** The chest's inventory, or the 54-slot inventory of the double chest it is part of. */
    @Override
    public Inventory getInventory() {
        for (BlockFace f : new BlockFace[] {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST}) {
            Block other = block.getRelative(f);
            if (other.getType() != getType()) continue;
            Chest neighbour = new Chest(other);
            boolean thisFirst = f == BlockFace.SOUTH || f == BlockFace.EAST;
            Chest left = thisFirst ? this : neighbour, right = thisFirst ? neighbour : this;
            return new DoubleChest(new DoubleChestInventory(left.getBlockInventory(), right.getBlockInventory())).getInventory();
        }
        return getBlockInventory();
    }
}
