/*
 * Counts a player's SATIATED health regains within window-ms and flags when more than max-heals
 * land there. The check stays off unless its enabled key is set true.
 */
package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent.RegainReason;

/**
 * Natural (SATIATED) regeneration heals at most once every 10 ticks, with full food and
 * saturation: more than max-heals within window-ms flags. Off unless enabled.
 */
public class FastHealA extends Check {

    public FastHealA(Sentinel plugin) {
        super(plugin, "fastheal-a");
    }

    @Override
    public boolean enabled() {
        // false is the fallback, so a missing key leaves the check off.
        return cfgBool("enabled", false);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRegain(EntityRegainHealthEvent e) {
        // Only natural regeneration counts; regains for any other reason pass untouched.
        if (!(e.getEntity() instanceof Player p) || e.getRegainReason() != RegainReason.SATIATED || globallyExempt(p)) return;
        PlayerData d = data(p);
        long window = cfgI("window-ms", 1000);
        int count = rateWindowCount(d.regenTimes, System.currentTimeMillis(), window);
        // With the defaults, the fourth natural heal within 1000 ms flags.
        if (count <= cfgI("max-heals", 3)) return;
        // Clearing means a new run of heals has to build up before the next flag.
        d.regenTimes.clear();
        flag(p, count + " natural heals within " + window + " ms", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
