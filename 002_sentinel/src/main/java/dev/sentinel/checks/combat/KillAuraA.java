package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Attacks from states the vanilla client cannot attack from: dead, asleep, or in the middle of
 * eating or drinking (the client drops attack clicks while an item is in use). The use state is
 * ItemUseTracker's.
 */
public class KillAuraA extends Check {

    private static final Set<Material> DRINKS = EnumSet.of(Material.POTION, Material.MILK_BUCKET, Material.HONEY_BOTTLE);

    public KillAuraA(Sentinel plugin) {
        super(plugin, "killaura-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || globallyExempt(p)) return;
        String state = p.isDead() ? "dead"
                : p.isSleeping() ? "asleep"
                : midBite(data(p)) ? "eating/drinking " + data(p).itemUseType : null;
        if (state == null) return;
        flag(p, "attacked " + e.getEntity().getType() + " while " + state, 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }

    /**
     * In a bite: a food or drink use started at least min-use-ms ago (packets sent in the same
     * tick may cross) and not so long ago that it must be over (drinking honey, the longest, is
     * 40 ticks).
     */
    private boolean midBite(PlayerData d) {
        if (!d.usingItem || d.itemUseType == null) return false;
        if (!d.itemUseType.isEdible() && !DRINKS.contains(d.itemUseType)) return false;
        long held = System.currentTimeMillis() - d.itemUseStart;
        return held >= cfgI("min-use-ms", 200) && held <= cfgI("max-use-ms", 2000);
    }
}
