// Stand-in for the Paper API: org.bukkit.event.player.PlayerInteractEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player clicks the air or a block. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private Result useClickedBlock;
    private Result useItemInHand = Result.DEFAULT;

    /** Cancelled when the clicked block is not to be used (so a click on the air starts out cancelled). */
    @Override
    public boolean isCancelled() { return useInteractedBlock() == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useInteractedBlock() == Result.DENY ? Result.DEFAULT : useInteractedBlock());
        setUseItemInHand(cancel ? Result.DENY : useItemInHand() == Result.DENY ? Result.DEFAULT : useItemInHand());
    }

    public Result useInteractedBlock() { return useClickedBlock; }
    public void setUseInteractedBlock(Result useInteractedBlock) { useClickedBlock = useInteractedBlock; }
    public Result useItemInHand() { return useItemInHand; }
    public void setUseItemInHand(Result useItemInHand) { this.useItemInHand = useItemInHand; }

    protected ItemStack item;
    protected Action action;
    protected Block blockClicked;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        this(who, action, item, clickedBlock, clickedFace, EquipmentSlot.HAND);
    }

    /**
     * The clickedFace argument is ignored in this stub, so there is no getBlockFace. Paper keeps
     * the clicked face and returns it from that getter.
     */
    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Material getMaterial() { return item == null ? Material.AIR : item.getType(); }
    public Block getClickedBlock() { return blockClicked; }
    public EquipmentSlot getHand() { return hand; }
}
