package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Eye to the nearest point of the block placed or broken (for a place, of the block clicked) against
 * max-reach (vanilla's 4.5-block survival interact range plus slack for the player's own movement)
 * and a ping allowance of ping / 200, at most 1.5 blocks.
 */
public class BlockReachA extends Check {

    public BlockReachA(Sentinel plugin) {
        super(plugin, "blockreach-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        judge(e.getPlayer(), e.getBlockAgainst(), "placed against", e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        judge(e.getPlayer(), e.getBlock(), "broke", e);
    }

    private void judge(Player p, Block b, String what, Cancellable e) {
        if (globallyExempt(p) || p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        double dist = distance(p.getEyeLocation(), b);
        double limit = cfgD("max-reach", 5.0) + Math.min(1.5, p.getPing() / 200.0);
        if (dist <= limit) return;
        flag(p, String.format("%s %s %.2f blocks away (limit %.2f)", what, b.getType(), dist, limit),
                Math.min(2.0, 1.0 + (dist - limit)));
        if (shouldCancel()) e.setCancelled(true);
    }

    /** Distance from the eye to the closest point of the block's unit cube. */
    static double distance(Location eye, Block b) {
        double dx = eye.getX() - Math.max(b.getX(), Math.min(b.getX() + 1, eye.getX()));
        double dy = eye.getY() - Math.max(b.getY(), Math.min(b.getY() + 1, eye.getY()));
        double dz = eye.getZ() - Math.max(b.getZ(), Math.min(b.getZ() + 1, eye.getZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
