// Stand-in for the Paper API: org.bukkit.event.player.PlayerRiptideEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/** A player launches with a riptide trident. */
public class PlayerRiptideEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final ItemStack item;
    private final Vector velocity;

    public PlayerRiptideEvent(Player who, ItemStack item) {
        this(who, item, new Vector());
    }

    public PlayerRiptideEvent(Player who, ItemStack item, Vector velocity) {
        super(who);
        this.item = item;
        this.velocity = velocity;
    }

    public ItemStack getItem() { return item; }
    public Vector getVelocity() { return velocity.clone(); }
}
