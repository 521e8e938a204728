// Stand-in for the Paper API: org.bukkit.block.DoubleChest, written from Sentinel's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side; its location is the midpoint of the two chest blocks. */
public class DoubleChest implements InventoryHolder {
    /**
     * Wraps a double chest's combined inventory and works out the world and position from the two
     * sides' block states on each call; chests at x 3 and x 4 give x 3.5.
     */
    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory chest) {
        this.inventory = chest;
    }

    @Override
    public Inventory getInventory() { return inventory; }

    public InventoryHolder getLeftSide() { return inventory.getLeftSide().getHolder(); }
    public InventoryHolder getRightSide() { return inventory.getRightSide().getHolder(); }

    private BlockState side(boolean left) {
        return (BlockState) (left ? getLeftSide() : getRightSide());
    }

    public World getWorld() { return side(true).getWorld(); }
    public double getX() { return 0.5 * (side(true).getX() + side(false).getX()); }
    public double getY() { return 0.5 * (side(true).getY() + side(false).getY()); }
    public double getZ() { return 0.5 * (side(true).getZ() + side(false).getZ()); }
    public Location getLocation() { return new Location(getWorld(), getX(), getY(), getZ()); }

    @Override
    public String toString() {
        return "CraftDoubleChest{" + side(true) + "," + side(false) + "}";
    }
}
