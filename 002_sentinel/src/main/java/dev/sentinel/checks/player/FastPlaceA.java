/*
 * Counts a player's block placements within window-ms and flags when more than max-per-window land
 * there, cancelling the placement if the check is set to cancel.
 */
package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;

/** Blocks placed: more than max-per-window within window-ms (a second) flags. */
public class FastPlaceA extends Check {

    public FastPlaceA(Sentinel plugin) {
        super(plugin, "fastplace-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        // Creative and spectator players are never judged.
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        PlayerData d = data(p);
        long window = cfgI("window-ms", 1000);
        int count = rateWindowCount(d.placeTimes, System.currentTimeMillis(), window);
        // With the defaults, the eleventh placement within 1000 ms flags.
        if (count <= cfgI("max-per-window", 10)) return;
        // Clearing stops each further placement in the same burst from flagging again.
        d.placeTimes.clear();
        flag(p, count + " blocks placed within " + window + " ms", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
