package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import java.util.Iterator;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;

/**
 * Arm swings (clicks) faster than max-cps in the last second, or, over two seconds of at least
 * min-samples clicks, gaps steadier than min-deviation-ms. The client swings every tick while it
 * digs, so swings while digging, and for dig-grace-ms after, are not clicks.
 */
public class AutoClickerA extends Check {

    public AutoClickerA(Sentinel plugin) {
        super(plugin, "autoclicker-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent e) {
        if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        Player p = e.getPlayer();
        PlayerData d = data(p);
        long now = System.currentTimeMillis();
        if (globallyExempt(p) || d.digging || now - d.lastDigActivityMs < cfgI("dig-grace-ms", 300)) return;

        rateWindowCount(d.clickTimes, now, 2000);
        long cps = d.clickTimes.stream().filter(t -> now - t <= 1000).count();
        String why = null;
        if (cps > cfgI("max-cps", 16)) {
            why = cps + " clicks in one second";
        } else if (d.clickTimes.size() >= cfgI("min-samples", 20)) {
            double[] stats = gapStats(d.clickTimes.iterator(), d.clickTimes.size() - 1);
            if (stats[1] < cfgD("min-deviation-ms", 8.0)) {
                why = String.format("%d clicks %.0f ms apart, deviation %.1f ms", d.clickTimes.size(), stats[0], stats[1]);
            }
        }
        if (why == null) return;
        d.clickTimes.clear();
        flag(p, why, 1.0);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDigStart(BlockDamageEvent e) { dig(e.getPlayer(), !e.getInstaBreak()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDigAbort(BlockDamageAbortEvent e) { dig(e.getPlayer(), false); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDigEnd(BlockBreakEvent e) { dig(e.getPlayer(), false); }

    private void dig(Player p, boolean digging) {
        PlayerData d = data(p);
        d.digging = digging;
        d.lastDigActivityMs = System.currentTimeMillis();
    }

    /** Mean and standard deviation of the {@code n} gaps between consecutive stamps. */
    private static double[] gapStats(Iterator<Long> it, int n) {
        double[] gaps = new double[n];
        long prev = it.next();
        double sum = 0;
        for (int i = 0; i < n; i++) { long t = it.next(); gaps[i] = t - prev; sum += gaps[i]; prev = t; }
        double mean = sum / n, var = 0;
        for (double g : gaps) var += (g - mean) * (g - mean);
        return new double[]{mean, Math.sqrt(var / n)};
    }
}
