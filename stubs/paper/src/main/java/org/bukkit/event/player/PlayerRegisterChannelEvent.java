// Stand-in for the Paper API: org.bukkit.event.player.PlayerRegisterChannelEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** The client registered a plug-in channel. */
public class PlayerRegisterChannelEvent extends PlayerChannelEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player, channel);
    }
}
