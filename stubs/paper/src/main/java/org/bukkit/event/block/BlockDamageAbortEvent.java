// Stand-in for the Paper API: org.bukkit.event.block.BlockDamageAbortEvent, written from Sentinel's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player stops hitting a block before it breaks. */
public class BlockDamageAbortEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private final Player player;

    public BlockDamageAbortEvent(Player player, Block block, ItemStack itemInHand) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
