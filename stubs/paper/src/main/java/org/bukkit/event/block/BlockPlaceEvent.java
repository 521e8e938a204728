// Stand-in for the Paper API: org.bukkit.event.block.BlockPlaceEvent, written from Sentinel's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player places a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    protected Block placedAgainst;
    protected Player player;

    /**
     * Ignores replacedBlockState, itemInHand and canBuild, which Paper's event stores and returns
     * from its own getters.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild) {
        super(placedBlock);
        this.placedAgainst = placedAgainst;
        this.player = thePlayer;
    }

    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return getBlock(); }
    public Block getBlockAgainst() { return placedAgainst; }
}
