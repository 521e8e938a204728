// Stand-in for the Paper API: org.bukkit.inventory.DoubleChestInventory, written from Sentinel's calls.
package org.bukkit.inventory;

import org.bukkit.block.DoubleChest;
import org.bukkit.event.inventory.InventoryType;

/** The 54 slots of a double chest: 0-26 are the left chest's, 27-53 the right chest's. */
public class DoubleChestInventory extends Inventory {
    private final Inventory left, right;

    public DoubleChestInventory(Inventory left, Inventory right) {
        super(null, InventoryType.CHEST, null, "Large Chest");
        this.left = left;
        this.right = right;
    }

    public Inventory getLeftSide() { return left; }
    public Inventory getRightSide() { return right; }

    @Override
    public DoubleChest getHolder() { return new DoubleChest(this); }

    @Override
    public int getSize() { return left.getSize() + right.getSize(); }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) left.setItem(index, item);
        else right.setItem(index - left.getSize(), item);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DoubleChestInventory o && o.left.equals(left) && o.right.equals(right);
    }

    @Override
    public int hashCode() {
        return left.hashCode() * 31 + right.hashCode();
    }
}
