package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerDropItemEvent;

/**
 * Items dropped within window-ms: at least min-types different item types among them flags. A
 * hand throwing junk out has to find and hover each stack in turn; a cleaner drops them all in a
 * tick or two.
 */
public class InventoryCleanerA extends Check {

    public InventoryCleanerA(Sentinel plugin) {
        super(plugin, "invcleaner-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE) return;
        PlayerData d = data(p);
        long now = System.currentTimeMillis(), window = cfgI("window-ms", 1000);
        d.dropSamples.addLast(new long[]{now, e.getItemDrop().getItemStack().getType().ordinal()});
        while (now - d.dropSamples.peekFirst()[0] > window) d.dropSamples.removeFirst();
        long types = d.dropSamples.stream().mapToLong(s -> s[1]).distinct().count();
        if (types < cfgI("min-types", 5)) return;
        int drops = d.dropSamples.size();
        d.dropSamples.clear();
        flag(p, drops + " drops of " + types + " item types within " + window + " ms", 1.0);
    }
}
