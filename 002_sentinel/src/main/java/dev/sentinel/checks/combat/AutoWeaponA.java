package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Hotbar switches to a harder-hitting weapon no more than swap-window-ms before the hit, on streak
 * hits in a row; any hit without such a switch ends the streak. Off unless enabled.
 */
public class AutoWeaponA extends Check {

    public AutoWeaponA(Sentinel plugin) {
        super(plugin, "autoweapon-a");
    }

    @Override
    public boolean enabled() {
        return cfgBool("enabled", false);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwitch(PlayerItemHeldEvent e) {
        PlayerData d = data(e.getPlayer());
        d.lastWeaponSwapMs = System.currentTimeMillis();
        d.weaponSwapFrom = damage(e.getPlayer().getInventory().getItem(e.getPreviousSlot()));
        d.weaponSwapTo = damage(e.getPlayer().getInventory().getItem(e.getNewSlot()));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        PlayerData d = data(p);
        long since = System.currentTimeMillis() - d.lastWeaponSwapMs;
        boolean upgraded = since <= cfgI("swap-window-ms", 150) && d.weaponSwapTo > d.weaponSwapFrom;
        d.lastWeaponSwapMs = 0;   // one switch serves one hit
        if (!upgraded) {
            d.autoWeaponStreak = 0;
            return;
        }
        if (++d.autoWeaponStreak < cfgI("streak", 4)) return;
        d.autoWeaponStreak = 0;
        flag(p, String.format("switched to a %.0f-damage weapon %d ms before each of the last hits", d.weaponSwapTo, since), 1.0);
    }

    /** Vanilla melee damage of the item: swords and axes by tier, mace, trident; 1 for the rest. */
    private static double damage(ItemStack item) {
        Material m = item == null ? Material.AIR : item.getType();
        if (m == Material.MACE) return 6;
        if (m == Material.TRIDENT) return 9;
        String n = m.name();
        int tier = n.startsWith("STONE_") ? 1 : n.startsWith("IRON_") ? 2 : n.startsWith("DIAMOND_") ? 3
                : n.startsWith("NETHERITE_") ? 4 : 0;
        if (n.endsWith("_SWORD")) return 4 + tier;
        if (n.endsWith("_AXE")) return tier == 0 ? 7 : tier < 4 ? 9 : 10;
        return 1;
    }
}
