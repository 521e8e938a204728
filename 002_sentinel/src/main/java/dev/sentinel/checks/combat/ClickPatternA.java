package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.CadenceAnalyzer;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * The gaps between the last sample-size landed hits: a mean under max-mean-ms (slower, cooldown-
 * timed hits are not judged) with a coefficient of variation under max-cv, which a hand's timing
 * never gets to.
 */
public class ClickPatternA extends Check {

    public ClickPatternA(Sentinel plugin) {
        super(plugin, "clickpattern-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        PlayerData d = data(p);
        CadenceAnalyzer.Verdict v = CadenceAnalyzer.evaluate(d.clickPatternHits, System.currentTimeMillis(),
                e.getEntity().getEntityId(), cfgI("sample-size", 15), cfgI("max-mean-ms", 400),
                cfgD("max-cv", 0.05), cfgI("min-distinct-targets", 1));
        if (v == null) return;
        d.clickPatternHits.clear();
        flag(p, String.format("%d hits %.0f ms apart with CV %.3f", v.samples(), v.meanMs(), v.cv()), 1.0);
    }
}
