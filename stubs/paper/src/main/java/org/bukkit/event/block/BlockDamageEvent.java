// Stand-in for the Paper API: org.bukkit.event.block.BlockDamageEvent, written from Sentinel's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player starts hitting a block. */
public class BlockDamageEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final Player player;
    private final boolean instaBreak;

    /**
     * The itemInHand argument is dropped here, while Paper's event keeps it for getItemInHand;
     * instaBreak is also fixed, with no setInstaBreak.
     */
    public BlockDamageEvent(Player player, Block block, ItemStack itemInHand, boolean instaBreak) {
        super(block);
        this.player = player;
        this.instaBreak = instaBreak;
    }

    public Player getPlayer() { return player; }
    public boolean getInstaBreak() { return instaBreak; }
}
