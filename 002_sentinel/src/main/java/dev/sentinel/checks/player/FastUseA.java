package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerItemConsumeEvent;

/**
 * Time from the start of using a food or drink (ItemUseTracker) to finishing it, against its use
 * time: 32 ticks for food, potions and milk, 16 for dried kelp, 40 for a honey bottle. Finishing
 * in under leniency x that minus the ping flags.
 */
public class FastUseA extends Check {

    public FastUseA(Sentinel plugin) {
        super(plugin, "fastuse-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        Material type = e.getItem().getType();
        if (!d.usingItem || d.itemUseType != type || globallyExempt(p)) return;
        long took = System.currentTimeMillis() - d.itemUseStart;
        long allowed = (long) (useTicks(type) * 50 * cfgD("leniency", 0.8)) - p.getPing();
        if (took >= allowed) return;
        flag(p, String.format("finished %s in %d ms, %d ms is the least", type, took, allowed), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }

    private static int useTicks(Material type) {
        return type == Material.DRIED_KELP ? 16 : type == Material.HONEY_BOTTLE ? 40 : 32;
    }
}
