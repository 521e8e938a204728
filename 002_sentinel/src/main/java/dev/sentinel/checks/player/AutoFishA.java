package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerFishEvent;

/**
 * The time from a bite on the hook to the reel-in that lands the catch, less the ping: under
 * min-reaction-ms on streak catches in a row flags. A slower catch takes one off the streak.
 */
public class AutoFishA extends Check {

    public AutoFishA(Sentinel plugin) {
        super(plugin, "autofish-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        if (e.getState() == PlayerFishEvent.State.BITE) {
            d.lastFishBiteMs = System.currentTimeMillis();
            return;
        }
        if (e.getState() != PlayerFishEvent.State.CAUGHT_FISH || d.lastFishBiteMs == 0) return;
        long reaction = System.currentTimeMillis() - d.lastFishBiteMs - p.getPing();
        d.lastFishBiteMs = 0;
        if (globallyExempt(p)) return;
        if (reaction >= cfgI("min-reaction-ms", 150)) {
            d.autoFishStreak = Math.max(0, d.autoFishStreak - 1);
            return;
        }
        if (++d.autoFishStreak < cfgI("streak", 3)) return;
        d.autoFishStreak = 0;
        flag(p, "reeled in " + Math.max(0, reaction) + " ms after the bite (ping " + p.getPing() + "), "
                + cfgI("streak", 3) + " catches in a row", 1.0);
    }
}
