// Stand-in for the Paper API: org.bukkit.inventory.Inventory, written from Sentinel's calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/**
 * Slots of items. An empty slot reads as null; setItem stores a copy, getItem returns the stored stack itself.
 * Everything is built on getSize/getItem/setItem, which a double chest's inventory redirects to its halves.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;
    final String title;

    /** Bukkit.createInventory(holder, size, title): a chest-like inventory of size slots (a multiple of 9, 9-54). */
    public Inventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, new ItemStack[checkSize(size)], title);
    }

    public Inventory(InventoryHolder holder, InventoryType type) {
        this(holder, type, type.getDefaultTitle());
    }

    public Inventory(InventoryHolder holder, InventoryType type, String title) {
        this(holder, type, new ItemStack[type.getDefaultSize()], title);
    }

    /** An inventory over the given slots (shared with whoever else holds the array, e.g. a block in the world). */
    public Inventory(InventoryHolder holder, InventoryType type, ItemStack[] storage, String title) {
        this.holder = holder;
        this.type = type;
        this.items = storage;
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    private static int checkSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return size;
    }

    private static boolean empty(ItemStack it) {
        return it == null || it.getType().isAir() || it.getAmount() <= 0;
    }

    public int getSize() { return items.length; }
    public int getMaxStackSize() { return 64; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    public ItemStack getItem(int index) {
        ItemStack it = items[index];
        return empty(it) ? null : it;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    /** Slots addItem fills and getStorageContents returns (all of them, except in a player's inventory). */
    protected int storageSize() { return getSize(); }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit, keyed by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack add = stacks[i];
            if (empty(add)) continue;
            int amount = add.getAmount();
            int max = Math.min(add.getMaxStackSize(), getMaxStackSize());
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur != null && cur.isSimilar(add) && cur.getAmount() < max) {
                    int put = Math.min(amount, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + put);
                    setItem(s, cur);
                    amount -= put;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = add.clone();
                    put.setAmount(Math.min(amount, max));
                    setItem(s, put);
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = add.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    /** Takes away up to each stack's amount from similar stacks; returns what could not be removed. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack rem = stacks[i];
            if (empty(rem)) continue;
            int amount = rem.getAmount();
            for (int s = 0; s < getSize() && amount > 0; s++) {
                ItemStack cur = getItem(s);
                if (cur == null || !cur.isSimilar(rem)) continue;
                int take = Math.min(amount, cur.getAmount());
                amount -= take;
                if (take == cur.getAmount()) {
                    setItem(s, null);
                } else {
                    cur.setAmount(cur.getAmount() - take);
                    setItem(s, cur);
                }
            }
            if (amount > 0) {
                ItemStack rest = rem.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    public void clear() {
        for (int i = 0; i < getSize(); i++) setItem(i, null);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Inventory o && items != null && o.items == items;
    }

    @Override
    public int hashCode() {
        return items == null ? System.identityHashCode(this) : System.identityHashCode(items);
    }

    @Override
    public String toString() {
        return "CraftInventory{type=" + type + ",size=" + getSize() + "}";
    }
}
