// Stand-in for the Paper API: org.bukkit.event.entity.EntityPickupItemEvent, written from Sentinel's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A living entity picks up an item from the ground. */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final Item item;

    /**
     * The remaining count is dropped here, while Paper's event keeps it for getRemaining.
     */
    public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
        super(entity);
        this.item = item;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Item getItem() { return item; }
}
