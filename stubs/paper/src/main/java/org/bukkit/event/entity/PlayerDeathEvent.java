// Stand-in for the Paper API: org.bukkit.event.entity.PlayerDeathEvent, written from Sentinel's calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player dies (the killer, if a player, is the victim's getKiller()). Shares EntityDeathEvent's handlers. */
public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
    }

    @Override
    public Player getEntity() { return (Player) entity; }

}
