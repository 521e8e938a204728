// Stand-in for the Paper API: org.bukkit.inventory.meta.Damageable, written from Sentinel's calls.
package org.bukkit.inventory.meta;

/** Meta of an item with durability: the damage it has taken. */
public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() { return damage; }

    @Override
    public Damageable clone() { return (Damageable) super.clone(); }

    @Override
    public boolean equals(Object obj) { return super.equals(obj) && ((Damageable) obj).damage == damage; }

    @Override
    public int hashCode() { return super.hashCode() * 31 + damage; }
}
