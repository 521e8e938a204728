// Stand-in for the Paper API: org.bukkit.inventory.ItemStack, written from Sentinel's calls.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A stack of one material; meta (name, lore, enchantments, damage, data) is kept as a copy. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    /** The meta class for a material: skulls, books, damageable items, or plain. */
    public static ItemMeta newMeta(Material type) {
        if (type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD) return new SkullMeta();
        if (type == Material.WRITABLE_BOOK || type == Material.WRITTEN_BOOK) return new BookMeta();
        if (type.getMaxDurability() > 0) return new Damageable();
        return new ItemMeta();
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** True when the stack carries any meta beyond the defaults. */
    public boolean hasItemMeta() {
        return meta != null && !type.isAir() && !meta.equals(newMeta(type));
    }

    /** A copy of the meta (null for air); change it and hand it back with setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? newMeta(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    public void addEnchantment(Enchantment ench, int level) {
        // This stub checks only the level bounds. Paper's addEnchantment also throws
        // IllegalArgumentException when the enchantment cannot be applied to this item, so an
        // enchantment added here may be rejected on a real server.
        if (level < ench.getStartLevel() || level > ench.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level + ", bounds are "
                    + ench.getStartLevel() + " to " + ench.getMaxLevel() + ")");
        }
        addUnsafeEnchantment(ench, level);
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta m = getItemMeta();
        if (m == null) return;
        m.addEnchant(ench, level, true);
        meta = m;
    }

    /** Same material and meta, ignoring the amount. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return other.type == type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack o && o.amount == amount && isSimilar(o);
    }

    @Override
    public int hashCode() {
        ItemMeta m = getItemMeta();
        return (type.hashCode() * 31 + amount) * 31 + (m == null ? 0 : m.hashCode());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
