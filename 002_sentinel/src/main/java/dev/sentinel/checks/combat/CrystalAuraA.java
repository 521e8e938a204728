package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * End-crystal placements (a crystal used on obsidian or bedrock) and detonations (hitting a
 * crystal) more than max-actions within window-ms. A fast hand places and breaks about ten of each
 * a second; crystal automation does one of each every tick.
 */
public class CrystalAuraA extends Check {

    public CrystalAuraA(Sentinel plugin) {
        super(plugin, "crystalaura-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (e.getAction() == Action.RIGHT_CLICK_BLOCK && e.getMaterial() == Material.END_CRYSTAL && b != null
                && (b.getType() == Material.OBSIDIAN || b.getType() == Material.BEDROCK)) action(e.getPlayer(), "placed");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDetonate(EntityDamageByEntityEvent e) {
        if (e.getEntity().getType() == EntityType.END_CRYSTAL && e.getDamager() instanceof Player p) action(p, "detonated");
    }

    private void action(Player p, String what) {
        if (globallyExempt(p)) return;
        PlayerData d = data(p);
        long window = cfgI("window-ms", 1000);
        int count = rateWindowCount(d.crystalActions, System.currentTimeMillis(), window);
        if (count <= cfgI("max-actions", 20)) return;
        d.crystalActions.clear();
        flag(p, count + " crystal placements/detonations within " + window + " ms (last " + what + ")", 1.0);
    }
}
