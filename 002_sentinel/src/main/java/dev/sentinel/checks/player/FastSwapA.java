/*
 * Counts a player's main-hand and off-hand swaps within window-ms and flags when more than
 * max-swaps land there.
 */
package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;

/** Off-hand swaps (the swap key): more than max-swaps within window-ms flags. */
public class FastSwapA extends Check {

    public FastSwapA(Sentinel plugin) {
        super(plugin, "fastswap-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p)) return;
        PlayerData d = data(p);
        long window = cfgI("window-ms", 1000);
        int count = rateWindowCount(d.swapTimes, System.currentTimeMillis(), window);
        // With the defaults, the ninth swap within 1000 ms flags.
        if (count <= cfgI("max-swaps", 8)) return;
        // Clearing makes the next flag need a whole new burst of swaps.
        d.swapTimes.clear();
        flag(p, count + " hand swaps within " + window + " ms", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
