package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * After a totem pops, the time until a new totem goes into the off-hand (an inventory click on the
 * off-hand slot, F over a slot, or a hand swap), less the ping the news of the pop took to arrive.
 * A reaction under min-reaction-ms on streak pops in a row flags.
 */
public class AutoTotemA extends Check {

    private static final int OFF_HAND_SLOT = 40;

    public AutoTotemA(Sentinel plugin) {
        super(plugin, "autototem-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPop(EntityResurrectEvent e) {
        if (e.getEntity() instanceof Player p) data(p).lastTotemPop = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        boolean refill = e.getClick() == ClickType.SWAP_OFFHAND ? totem(e.getCurrentItem())
                : e.getSlot() == OFF_HAND_SLOT && e.getClickedInventory() instanceof PlayerInventory && totem(e.getCursor());
        if (refill) refilled(p);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        if (totem(e.getOffHandItem())) refilled(e.getPlayer());
    }

    private void refilled(Player p) {
        PlayerData d = data(p);
        if (d.lastTotemPop == 0 || globallyExempt(p)) return;
        long reaction = System.currentTimeMillis() - d.lastTotemPop - p.getPing();
        d.lastTotemPop = 0;
        if (reaction >= cfgI("min-reaction-ms", 150)) {
            d.autoTotemStreak = Math.max(0, d.autoTotemStreak - 1);
            return;
        }
        if (++d.autoTotemStreak < cfgI("streak", 2)) return;
        d.autoTotemStreak = 0;
        flag(p, "totem back in the off-hand " + Math.max(0, reaction) + " ms after a pop (ping " + p.getPing() + ")", 1.0);
    }

    private static boolean totem(ItemStack item) {
        return item != null && item.getType() == Material.TOTEM_OF_UNDYING;
    }
}
