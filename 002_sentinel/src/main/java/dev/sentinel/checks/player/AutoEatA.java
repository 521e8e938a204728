package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerItemConsumeEvent;

/**
 * For each food eaten that was started within response-window-ms of taking damage, the time from
 * the damage to the start of eating (ItemUseTracker's itemUseStart), less the ping. The last
 * samples such reactions averaging under max-mean-ms and spread over no more than max-spread-ms
 * flag: faster and steadier than a hand reacting to a hit.
 */
public class AutoEatA extends Check {

    public AutoEatA(Sentinel plugin) {
        super(plugin, "autoeat-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEat(PlayerItemConsumeEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        if (!e.getItem().getType().isEdible() || d.lastDamageTaken == 0 || globallyExempt(p)) return;
        long reaction = d.itemUseStart - d.lastDamageTaken - p.getPing();
        if (d.itemUseStart < d.lastDamageTaken || reaction > cfgI("response-window-ms", 1500)) return;

        d.autoEatLatencies.addLast(Math.max(0, reaction));
        int samples = cfgI("samples", 5);
        while (d.autoEatLatencies.size() > samples) d.autoEatLatencies.removeFirst();
        if (d.autoEatLatencies.size() < samples) return;
        long min = Long.MAX_VALUE, max = 0, sum = 0;
        for (long l : d.autoEatLatencies) {
            min = Math.min(min, l);
            max = Math.max(max, l);
            sum += l;
        }
        double mean = (double) sum / samples;
        if (mean >= cfgI("max-mean-ms", 200) || max - min > cfgI("max-spread-ms", 60)) return;
        d.autoEatLatencies.clear();
        flag(p, String.format("started eating %.0f ms (spread %d ms) after damage, %d times in a row", mean, max - min, samples), 1.0);
    }
}
