package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * A block placed against air or a liquid: there is no face there for the crosshair to click.
 * Lily pads (placed on water) and places into the clicked block itself (replacing grass) are
 * not judged. Every buffer such places flag; a normal place takes buffer-decay off.
 */
public class GhostBlockA extends Check {

    public GhostBlockA(Sentinel plugin) {
        super(plugin, "ghostblock-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        Block against = e.getBlockAgainst(), placed = e.getBlockPlaced();
        if (globallyExempt(p) || p.getGameMode() == GameMode.SPECTATOR) return;
        PlayerData d = data(p);
        Material againstType = against.getType();
        boolean ghost = (againstType.isAir() || against.isLiquid()) && placed.getType() != Material.LILY_PAD && !against.equals(placed);
        if (!ghost) {
            d.ghostBlockBuffer = Math.max(0, d.ghostBlockBuffer - cfgD("buffer-decay", 0.25));
            return;
        }
        if (++d.ghostBlockBuffer < cfgD("buffer", 1)) return;
        d.ghostBlockBuffer = 0;
        flag(p, "placed " + placed.getType() + " against " + againstType, 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
