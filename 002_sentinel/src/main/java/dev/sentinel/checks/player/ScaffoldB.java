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
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Bridging places (a block put sideways against another at the level just under the feet, within
 * two blocks of them): the last samples gaps between them, each under max-gap-ms, with a mean under
 * max-mean-ms and a coefficient of variation under max-cv. Every buffer such windows flag.
 */
public class ScaffoldB extends Check {

    public ScaffoldB(Sentinel plugin) {
        super(plugin, "scaffold-b");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlockPlaced(), against = e.getBlockAgainst();
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        Location feet = p.getLocation();
        if (against.getY() != b.getY() || b.getY() != feet.getBlockY() - 1
                || Math.hypot(b.getX() + 0.5 - feet.getX(), b.getZ() + 0.5 - feet.getZ()) > 2) return;

        PlayerData d = data(p);
        long now = System.currentTimeMillis(), gap = now - d.lastBridgeMs;
        d.lastBridgeMs = now;
        if (gap > cfgI("max-gap-ms", 1000)) {
            d.bridgeIntervals.clear();
            return;
        }
        d.bridgeIntervals.addLast(gap);
        int samples = cfgI("samples", 10);
        while (d.bridgeIntervals.size() > samples) d.bridgeIntervals.removeFirst();
        if (d.bridgeIntervals.size() < samples) return;
        double mean = d.bridgeIntervals.stream().mapToLong(Long::longValue).average().orElse(0);
        double var = d.bridgeIntervals.stream().mapToDouble(g -> (g - mean) * (g - mean)).sum() / samples;
        double cv = mean <= 0 ? 0 : Math.sqrt(var) / mean;
        if (mean > cfgI("max-mean-ms", 600) || cv >= cfgD("max-cv", 0.05)) {
            d.scaffoldBBuffer = Math.max(0, d.scaffoldBBuffer - cfgD("buffer-decay", 0.25));
            return;
        }
        d.bridgeIntervals.clear();
        if (++d.scaffoldBBuffer < cfgD("buffer", 1)) return;
        d.scaffoldBBuffer = 0;
        flag(p, String.format("%d bridging places %.0f ms apart with CV %.3f", samples + 1, mean, cv), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
