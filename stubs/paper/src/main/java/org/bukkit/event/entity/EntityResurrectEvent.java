// Stand-in for the Paper API: org.bukkit.event.entity.EntityResurrectEvent, written from Sentinel's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/** A living entity would die and a totem in the given hand saves it (cancelled when it holds none). */
public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityResurrectEvent(LivingEntity what, EquipmentSlot hand) {
        super(what);
        this.cancelled = hand == null;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
