// Stand-in for the Paper API: org.bukkit.inventory.meta.SkullMeta, written from Sentinel's calls.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.OfflinePlayer;

/** Meta of a player head: whose head it is. */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() { return owningPlayer; }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        owningPlayer = owner;
        return true;
    }

    @Override
    public SkullMeta clone() { return (SkullMeta) super.clone(); }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        OfflinePlayer o = ((SkullMeta) obj).owningPlayer;
        return o == null ? owningPlayer == null : owningPlayer != null && Objects.equals(o.getUniqueId(), owningPlayer.getUniqueId());
    }

    @Override
    public int hashCode() { return super.hashCode() * 31 + (owningPlayer == null ? 0 : owningPlayer.getUniqueId().hashCode()); }
}
