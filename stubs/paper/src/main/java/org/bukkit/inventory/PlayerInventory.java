// Stand-in for the Paper API: org.bukkit.inventory.PlayerInventory, written from Sentinel's calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** 41 slots: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
public class PlayerInventory extends Inventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final HumanEntity owner;
    private int heldItemSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, "Inventory");
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() { return owner; }

    @Override
    protected int storageSize() { return 36; }

    private ItemStack orAir(ItemStack it) {
        return it == null ? new ItemStack(Material.AIR) : it;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    public ItemStack getLeggings() { return getItem(LEGGINGS); }
    public ItemStack getBoots() { return getItem(BOOTS); }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET)};
    }

    /** null clears the armour slots. */
    public void setArmorContents(ItemStack[] items) {
        // An array longer than four has its extra items ignored here, whereas the Paper server
        // throws IllegalArgumentException for one that long.
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, items == null || i >= items.length ? null : items[i]);
    }
}
