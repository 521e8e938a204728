package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityShootBowEvent;

/**
 * A bow's force grows with the draw: after t ticks it is (x^2 + 2x) / 3 with x = t / 20, full at 20
 * ticks. A shot whose force needs a longer draw than the one ItemUseTracker saw (less
 * tolerance-ms for network jitter) flags, and so do more than max-shots shots within a second.
 */
public class BowSpamA extends Check {

    public BowSpamA(Sentinel plugin) {
        super(plugin, "bowspam-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent e) {
        if (!(e.getEntity() instanceof Player p) || e.getBow() == null || e.getBow().getType() != Material.BOW
                || globallyExempt(p)) return;
        PlayerData d = data(p);
        long now = System.currentTimeMillis();
        String why = null;
        if (d.usingItem && d.itemUseType == Material.BOW) {
            long drawn = now - d.itemUseStart;
            double needed = 20 * (Math.sqrt(1 + 3 * Math.min(1.0, e.getForce())) - 1) * 50;
            if (drawn + cfgI("tolerance-ms", 150) < needed) {
                why = String.format("force %.2f after a %d ms draw (needs %.0f ms)", e.getForce(), drawn, needed);
            }
        }
        int shots = rateWindowCount(d.bowShots, now, 1000);
        if (why == null && shots > cfgI("max-shots", 8)) why = shots + " shots within a second";
        if (why == null) return;
        d.bowShots.clear();
        flag(p, why, 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
