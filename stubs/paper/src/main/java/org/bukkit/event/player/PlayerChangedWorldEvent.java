// Stand-in for the Paper API: org.bukkit.event.player.PlayerChangedWorldEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
    }
}
