package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Direct hits (sweeps left out) on min-targets different entities within window-ms, an eighth of
 * a second: each needs its own re-aim, which a hand cannot do that fast.
 */
public class KillAuraC extends Check {

    public KillAuraC(Sentinel plugin) {
        super(plugin, "killaura-c");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        PlayerData d = data(p);
        long now = System.currentTimeMillis(), window = cfgI("window-ms", 125);
        int hits = rateWindowCount(d.combatHitTimes, now, window);
        d.recentTargets.values().removeIf(t -> now - t > window);
        d.recentTargets.put(e.getEntity().getEntityId(), now);
        int targets = d.recentTargets.size();
        if (targets < cfgI("min-targets", 3)) return;
        d.recentTargets.clear();
        flag(p, targets + " different targets (" + hits + " hits) within " + window + " ms", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
