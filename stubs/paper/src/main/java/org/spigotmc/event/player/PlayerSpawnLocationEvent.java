// Stand-in for the Paper API: org.spigotmc.event.player.PlayerSpawnLocationEvent, written from Sentinel's calls.
package org.spigotmc.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Where a joining player will appear. */
public class PlayerSpawnLocationEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private Location spawnLocation;

    public PlayerSpawnLocationEvent(Player who, Location spawnLocation) {
        super(who);
        this.spawnLocation = spawnLocation;
    }

    public Location getSpawnLocation() { return spawnLocation; }
    public void setSpawnLocation(Location location) { spawnLocation = location; }
}
