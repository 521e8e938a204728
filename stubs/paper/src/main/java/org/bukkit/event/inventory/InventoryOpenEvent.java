// Stand-in for the Paper API: org.bukkit.event.inventory.InventoryOpenEvent, written from Sentinel's calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

/** A player opens an inventory. */
public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public InventoryOpenEvent(InventoryView transaction) {
        super(transaction);
    }

    public final HumanEntity getPlayer() { return transaction.getPlayer(); }
}
