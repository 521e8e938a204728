package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.core.PlayerData;

import io.papermc.paper.event.player.PlayerStopUsingItemEvent;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/**
 * Keeps PlayerData's item-use state (usingItem, itemUseStart, itemUseType) for the checks that
 * read it. A use starts on a right click with something the player can start using now (food
 * while hungry or always edible, a drink, shield, bow, crossbow, trident) and ends on consume,
 * shot, release, slot change or hand swap (a quit drops the player's data).
 */
public class ItemUseTracker implements Listener {

    private static final Set<Material> USABLE = EnumSet.of(Material.POTION, Material.MILK_BUCKET,
            Material.HONEY_BOTTLE, Material.SHIELD, Material.BOW, Material.CROSSBOW, Material.TRIDENT);
    private static final Set<Material> ALWAYS_EDIBLE = EnumSet.of(Material.GOLDEN_APPLE,
            Material.ENCHANTED_GOLDEN_APPLE, Material.CHORUS_FRUIT);

    private final Sentinel plugin;

    public ItemUseTracker(Sentinel plugin) {
        this.plugin = plugin;
    }

    // Air clicks arrive cancelled, so cancelled events are read too; only a denied item use is skipped.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUse(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.useItemInHand() == Event.Result.DENY || e.getItem() == null) return;
        Player p = e.getPlayer();
        Block clicked = e.getClickedBlock();
        if (clicked != null && clicked.getType().isInteractable() && !p.isSneaking()) return; // the block took the click
        Material type = e.getItem().getType();
        boolean canEat = type.isEdible() && (p.getFoodLevel() < 20 || ALWAYS_EDIBLE.contains(type)
                || p.getGameMode() == GameMode.CREATIVE);
        if (!canEat && !USABLE.contains(type)) return;
        PlayerData d = plugin.playerData().get(p);
        d.usingItem = true;
        d.itemUseStart = System.currentTimeMillis();
        d.itemUseType = type;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsume(PlayerItemConsumeEvent e) { stop(e.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onShoot(EntityShootBowEvent e) {
        if (e.getEntity() instanceof Player p) stop(p);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRelease(PlayerStopUsingItemEvent e) { stop(e.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSlotChange(PlayerItemHeldEvent e) { stop(e.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwap(PlayerSwapHandItemsEvent e) { stop(e.getPlayer()); }

    /** The start time is kept: a check judging the end (a bow's draw time) still reads it. */
    private void stop(Player p) {
        PlayerData d = plugin.playerData().getIfPresent(p.getUniqueId());
        if (d == null) return;
        d.usingItem = false;
        d.itemUseType = null;
    }
}
