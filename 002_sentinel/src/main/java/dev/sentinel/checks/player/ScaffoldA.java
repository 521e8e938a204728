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
 * Blocks placed under the player's own feet (1 to 2 below, within the footprint) while the pitch
 * is under max-pitch. The face clicked for such a block is at most about 1.4 blocks out and 1.62
 * down from the eye, so a vanilla player looks at least about 49° down.
 */
public class ScaffoldA extends Check {

    public ScaffoldA(Sentinel plugin) {
        super(plugin, "scaffold-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        Location feet = p.getLocation();
        Block b = e.getBlockPlaced();
        double below = feet.getY() - b.getY();
        if (below < 1.0 || below > 2.0 || Math.abs(b.getX() + 0.5 - feet.getX()) >= 0.8
                || Math.abs(b.getZ() + 0.5 - feet.getZ()) >= 0.8) return;

        PlayerData d = data(p);
        if (feet.getPitch() >= cfgD("max-pitch", 30.0)) {
            d.scaffoldBuffer = Math.max(0, d.scaffoldBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.scaffoldBuffer < cfgD("buffer", 3)) return;
        d.scaffoldBuffer = 0;
        flag(p, String.format("placed %s under own feet looking %.1f° down", b.getType(), feet.getPitch()), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
