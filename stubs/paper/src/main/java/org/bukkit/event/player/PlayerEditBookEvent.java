// Stand-in for the Paper API: org.bukkit.event.player.PlayerEditBookEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

/** A player edits or signs a book. */
public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final BookMeta newBookMeta;

    /**
     * Drops slot, previousBookMeta and isSigning, which Paper's event keeps for getSlot,
     * getPreviousBookMeta and isSigning.
     */
    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta, boolean isSigning) {
        super(who);
        this.newBookMeta = newBookMeta;
    }

    public BookMeta getNewBookMeta() { return newBookMeta.clone(); }
}
