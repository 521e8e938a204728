package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.util.Vector;

/**
 * Block breaks judged three ways: more than max-per-tick in one server tick on tick-strikes ticks
 * running (one tick over can be packets bunched by lag), more than max-per-second within a second,
 * or a block whose centre lies more than max-angle degrees off the look direction (behind the
 * head). Blocks within a block of the eye are not judged for angle.
 */
public class NukerA extends Check {

    public NukerA(Sentinel plugin) {
        super(plugin, "nuker-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        PlayerData d = data(p);
        int tick = (int) plugin.ticks().currentTick(), maxPerTick = cfgI("max-per-tick", 1);
        if (d.lastBreakTick != tick) {
            if (d.breaksThisTick <= maxPerTick) d.nukerTickStrikes = 0;
            d.lastBreakTick = tick;
            d.breaksThisTick = 0;
        }
        d.breaksThisTick++;
        int perSecond = rateWindowCount(d.breakTimes, System.currentTimeMillis(), 1000);

        String why = null;
        if (d.breaksThisTick == maxPerTick + 1 && ++d.nukerTickStrikes >= cfgI("tick-strikes", 2)) {
            why = "more than " + maxPerTick + " blocks broken in each of " + d.nukerTickStrikes + " ticks";
            d.nukerTickStrikes = 0;
        } else if (perSecond > cfgI("max-per-second", 20)) {
            why = perSecond + " blocks broken within a second";
            d.breakTimes.clear();
        } else {
            Block b = e.getBlock();
            Location eye = p.getEyeLocation();
            Vector toBlock = new Vector(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5).subtract(eye.toVector());
            if (toBlock.length() > 1.0) {
                double angle = Math.toDegrees(eye.getDirection().angle(toBlock));
                if (angle > cfgD("max-angle", 100)) why = String.format("broke %s %.0f° off the look direction", b.getType(), angle);
            }
        }
        if (why == null) return;
        flag(p, why, 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
