// Stand-in for the Paper API: org.spigotmc.event.player.PlayerSpawnLocationEvent, written from Sentinel's calls.
package org.spigotmc.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A joining player is about to appear at the spawn location (before PlayerJoinEvent). */
public class PlayerSpawnLocationEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public PlayerSpawnLocationEvent(Player who, Location spawnLocation) {
        super(who);
    }
}
