package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;

/**
 * Melee hits while a screen is open: a container the server opened, or the player's own inventory,
 * which opens without telling the server and shows only through its clicks (open from a click until
 * it closes, for at most own-inventory-ms). The client sends the close before anything it does
 * after it, so a hit arriving while the screen is open came from behind it.
 */
public class InvAttackA extends Check {

    public InvAttackA(Sentinel plugin) {
        super(plugin, "invattack-a");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClick(InventoryClickEvent e) {
        // Creative players send inventory actions (pick block) with no screen open.
        if (e.getWhoClicked() instanceof Player p && p.getGameMode() != GameMode.CREATIVE
                && e.getView().getType() == InventoryType.CRAFTING) data(p).invAttackOwnClickMs = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player p) data(p).invAttackOwnClickMs = 0;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        PlayerData d = data(p);
        InventoryType open = p.getOpenInventory().getType();
        long sinceOwnClick = System.currentTimeMillis() - d.invAttackOwnClickMs;
        boolean screen = open != InventoryType.CRAFTING && open != InventoryType.CREATIVE
                || d.invAttackOwnClickMs != 0 && sinceOwnClick <= cfgI("own-inventory-ms", 1000);
        if (!screen) {
            d.invAttackBuffer = Math.max(0, d.invAttackBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.invAttackBuffer < cfgD("buffer", 2)) return;
        d.invAttackBuffer = 0;
        flag(p, "hit " + e.getEntity().getType() + " with the " + open + " screen open", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
