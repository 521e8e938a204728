// Stand-in for the Paper API: org.bukkit.event.player.PlayerRiptideEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player launches with a riptide trident. */
public class PlayerRiptideEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public PlayerRiptideEvent(Player who, ItemStack item) {
        super(who);
    }
}
