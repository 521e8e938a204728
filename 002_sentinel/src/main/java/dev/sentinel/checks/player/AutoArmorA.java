package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Armor put on (shift-click of a piece, a piece dropped or number-keyed into an armor slot, or a
 * right click with a piece in hand): more than max-equips within window-ms flags. A hand needs a
 * separate aimed click for each piece; an auto-armor module puts a whole set on in a tick or two.
 */
public class AutoArmorA extends Check {

    public AutoArmorA(Sentinel plugin) {
        super(plugin, "autoarmor-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        boolean equip = e.getSlotType() == SlotType.ARMOR
                ? armor(e.getCursor()) || e.getClick() == ClickType.NUMBER_KEY
                        && armor(p.getInventory().getItem(e.getHotbarButton()))
                : e.isShiftClick() && armor(e.getCurrentItem());
        if (equip) equipped(p);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUse(PlayerInteractEvent e) {
        if ((e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK) && armor(e.getItem())) {
            equipped(e.getPlayer());
        }
    }

    private void equipped(Player p) {
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE) return;
        long window = cfgI("window-ms", 200);
        int count = rateWindowCount(data(p).armorEquips, System.currentTimeMillis(), window);
        if (count <= cfgI("max-equips", 2)) return;
        data(p).armorEquips.clear();
        flag(p, count + " armor pieces put on within " + window + " ms", 1.0);
    }

    static boolean armor(ItemStack item) {
        if (item == null) return false;
        String n = item.getType().name();
        return n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS")
                || n.equals("ELYTRA");
    }
}
