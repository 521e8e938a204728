// Stand-in for the Paper API: org.bukkit.event.player.PlayerChannelEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A plug-in channel event. */
public abstract class PlayerChannelEvent extends PlayerEvent {
    private final String channel;

    public PlayerChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public final String getChannel() { return channel; }
}
