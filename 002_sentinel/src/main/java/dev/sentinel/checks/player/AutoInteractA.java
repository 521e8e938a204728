package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.CadenceAnalyzer;
import dev.sentinel.checks.Check;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * The gaps between the last sample-size entity right-clicks: a mean under max-mean-ms (a held-down
 * use button repeats every 4 ticks, 200 ms) with a coefficient of variation under max-cv.
 */
public class AutoInteractA extends Check {

    public AutoInteractA(Sentinel plugin) {
        super(plugin, "autointeract-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p)) return;
        CadenceAnalyzer.Verdict v = CadenceAnalyzer.evaluate(data(p).autoInteractSamples, System.currentTimeMillis(),
                e.getRightClicked().getEntityId(), cfgI("sample-size", 10), cfgI("max-mean-ms", 150),
                cfgD("max-cv", 0.1), cfgI("min-distinct-targets", 1));
        if (v == null) return;
        data(p).autoInteractSamples.clear();
        flag(p, String.format("%d entity clicks %.0f ms apart with CV %.3f", v.samples(), v.meanMs(), v.cv()), 1.0);
    }
}
