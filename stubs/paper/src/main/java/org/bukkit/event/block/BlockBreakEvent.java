// Stand-in for the Paper API: org.bukkit.event.block.BlockBreakEvent, written from Sentinel's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player breaks a block. */
public class BlockBreakEvent extends BlockEvent implements Cancellable {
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

    /**
     * Paper's version extends BlockExpEvent and also carries experience to drop and a drop-items
     * flag; this stub keeps only the player.
     */
    public BlockBreakEvent(Block theBlock, Player player) {
        super(theBlock);
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
