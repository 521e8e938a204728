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
 * A block with collision placed into the player's own hitbox (0.6 wide, feet to head), overlapping
 * it by more than tolerance on every axis. Vanilla refuses a place that would collide with the
 * placer; a burrow module places into its own feet and lets the server push it out.
 */
public class BurrowA extends Check {

    public BurrowA(Sentinel plugin) {
        super(plugin, "burrow-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlockPlaced();
        if (globallyExempt(p) || p.getGameMode() == GameMode.SPECTATOR) return;
        PlayerData d = data(p);
        Location l = p.getLocation();
        double half = p.getWidth() / 2, tol = cfgD("tolerance", 0.05);
        boolean inside = b.getType().isCollidable()
                && overlap(l.getX() - half, l.getX() + half, b.getX(), tol)
                && overlap(l.getY(), l.getY() + p.getHeight(), b.getY(), tol)
                && overlap(l.getZ() - half, l.getZ() + half, b.getZ(), tol);
        if (!inside) {
            d.lastOrdinaryPlaceMs = System.currentTimeMillis();
            return;
        }
        d.burrowEvents++;
        flag(p, String.format("placed %s into own hitbox (burrow #%d, last ordinary place %s)", b.getType(), d.burrowEvents,
                d.lastOrdinaryPlaceMs == 0 ? "never" : (System.currentTimeMillis() - d.lastOrdinaryPlaceMs) + " ms ago"), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }

    /** Whether [min, max] and the block span [pos, pos + 1] overlap by more than tol. */
    private static boolean overlap(double min, double max, int pos, double tol) {
        return Math.min(max, pos + 1) - Math.max(min, pos) > tol;
    }
}
