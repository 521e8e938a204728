// Stand-in for the Paper API: org.bukkit.event.entity.EntityToggleGlideEvent, written from Sentinel's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity starts or stops gliding with an elytra. */
public class EntityToggleGlideEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final boolean isGliding;

    public EntityToggleGlideEvent(LivingEntity who, boolean isGliding) {
        super(who);
        this.isGliding = isGliding;
    }

    public boolean isGliding() { return isGliding; }
}
