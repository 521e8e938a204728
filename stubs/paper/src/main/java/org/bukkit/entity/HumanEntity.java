// Stand-in for the Paper API: org.bukkit.entity.HumanEntity, written from Sentinel's calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A human: a name, an inventory with an ender chest, the inventory view it has open, and its game mode. Opening
 * and closing a container fires InventoryOpenEvent / InventoryCloseEvent as the server does.
 */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST);
    private final InventoryView craftingView;
    private InventoryView openView;
    private ItemStack itemOnCursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private float attackCooldown = 1.0f;
    private boolean sleeping, blocking;

    protected HumanEntity(EntityType type, String name, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
        this.name = name;
        this.craftingView = new InventoryView(new Inventory(this, InventoryType.CRAFTING), inventory, this, "Crafting");
    }

    @Override
    public String getName() { return name; }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    public Inventory getEnderChest() { return enderChest; }

    public ItemStack getItemOnCursor() { return itemOnCursor == null ? new ItemStack(Material.AIR) : itemOnCursor; }
    public void setItemOnCursor(ItemStack item) { itemOnCursor = item == null ? null : item.clone(); }

    /** The open container's view, or the player's own crafting view when none is open. */
    public InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }

    /** Opens the inventory (closing the one open before); null if a plug-in cancels InventoryOpenEvent. */
    public InventoryView openInventory(Inventory inventory) {
        return openInventory(InventoryView.open(this, inventory));
    }

    public InventoryView openInventory(InventoryView view) {
        if (openView != null) closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        return view;
    }

    /** Closes the open container (InventoryCloseEvent); nothing happens when none is open. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
    }

    public GameMode getGameMode() { return gameMode; }

    /** Sets the mode without events (Player fires PlayerGameModeChangeEvent). */
    public void setGameMode(GameMode mode) { gameMode = mode; }

    /** 1.0 when fully charged. */
    public float getAttackCooldown() { return attackCooldown; }

    public boolean isSleeping() { return sleeping; }

    /** Host side: whether the player is in a bed. */
    public void setSleeping(boolean sleeping) { this.sleeping = sleeping; }

    public boolean isBlocking() { return blocking; }

    /** Host side: whether the player is raising a shield. */
    public void setBlocking(boolean blocking) { this.blocking = blocking; }

    @Override
    public double getEyeHeight() {
        if (sleeping) return 0.2;
        if (isGliding() || isSwimming() || isRiptiding()) return 0.4;
        return 1.62;
    }
}
