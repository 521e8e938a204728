// Stand-in for the Paper API: org.bukkit.inventory.InventoryView, written from Sentinel's calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * What a player has open: a top inventory (the container, or the 2x2 crafting grid when nothing is open) over the
 * player's own inventory. Raw slots count the top first, then the bottom's 27 main slots, then its hotbar.
 */
public class InventoryView {
    public static final int OUTSIDE = -999;
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    /** The view of a player with a container open; its title is the one the inventory was created with. */
    public static InventoryView open(HumanEntity player, Inventory top) {
        return new InventoryView(top, player.getInventory(), player, top.title);
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public InventoryType getType() { return top.getType(); }
    public String getTitle() { return title; }
    public ItemStack getCursor() { return player.getItemOnCursor(); }

    private boolean crafting() { return top.getType() == InventoryType.CRAFTING; }

    public int countSlots() { return top.getSize() + (crafting() ? 41 : 36); }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index within getInventory(rawSlot). */
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) return rawSlot;
        if (crafting()) {
            if (rawSlot < 9) return PlayerInventory.HELMET - (rawSlot - 5);  // 5..8 = helmet..boots
            if (rawSlot < 36) return rawSlot;
            if (rawSlot < 45) return rawSlot - 36;
            return PlayerInventory.OFF_HAND;
        }
        int s = rawSlot - topSize;
        return s < 27 ? s + 9 : s - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0) return InventoryType.SlotType.OUTSIDE;
        if (crafting()) {
            if (rawSlot == 0) return InventoryType.SlotType.RESULT;
            if (rawSlot < 5) return InventoryType.SlotType.CRAFTING;
            if (rawSlot < 9) return InventoryType.SlotType.ARMOR;
        } else if (rawSlot < top.getSize()) {
            return InventoryType.SlotType.CONTAINER;
        }
        return convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }
}
