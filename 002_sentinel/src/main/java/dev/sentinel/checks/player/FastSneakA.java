/*
 * Counts a player's sneak toggle events within window-ms and flags when more than max-toggles land
 * there.
 */
package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/** Sneak toggles (on and off each count): more than max-toggles within window-ms flags. */
public class FastSneakA extends Check {

    public FastSneakA(Sentinel plugin) {
        super(plugin, "fastsneak-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onToggle(PlayerToggleSneakEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p)) return;
        PlayerData d = data(p);
        long window = cfgI("window-ms", 1000);
        // Pressing and releasing sneak are separate events, so 16 toggles are eight full presses.
        int count = rateWindowCount(d.sneakToggles, System.currentTimeMillis(), window);
        // With the defaults, the seventeenth toggle within 1000 ms flags.
        if (count <= cfgI("max-toggles", 16)) return;
        d.sneakToggles.clear();
        flag(p, count + " sneak toggles within " + window + " ms", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
