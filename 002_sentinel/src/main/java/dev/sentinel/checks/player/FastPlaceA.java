package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Blocks placed: more than max-per-second within a second, or a second place in the same server
 * tick (each click of the use key places at most once a tick), flags.
 */
public class FastPlaceA extends Check {

    public FastPlaceA(Sentinel plugin) {
        super(plugin, "fastplace-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        PlayerData d = data(p);
        int tick = (int) plugin.ticks().currentTick();
        boolean sameTick = d.lastPlaceTick == tick;
        d.lastPlaceTick = tick;
        int count = rateWindowCount(d.placeTimes, System.currentTimeMillis(), 1000);
        int max = cfgI("max-per-second", 8);
        if (count <= max && !(sameTick && cfgBool("same-tick", true))) return;
        if (count > max) d.placeTimes.clear();
        flag(p, count > max ? count + " blocks placed within a second (max " + max + ")" : "two blocks placed in one tick", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
