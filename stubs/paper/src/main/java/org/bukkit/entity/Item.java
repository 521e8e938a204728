// Stand-in for the Paper API: org.bukkit.entity.Item, written from Sentinel's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public class Item extends Entity {
    private ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(EntityType.ITEM, location);
        this.itemStack = itemStack.clone();
    }

    /** The stack itself, as the server's mirror is: changes to it (setItemMeta, setAmount) change the item. */
    public ItemStack getItemStack() { return itemStack; }
}
