package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Breaking a block, opening or using one (a right click on an interactable block), or hitting an
 * entity with no clear line from the eye: for a block, the straight lines to the centres of all six
 * of its faces each pass through an opaque block first; for an entity, the line between the eyes
 * does. Every buffer such interactions flag; a clear one takes buffer-decay off.
 */
public class OcclusionA extends Check {

    private static final double STEP = 0.05;

    public OcclusionA(Sentinel plugin) {
        super(plugin, "occlusion-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        judge(e.getPlayer(), !visible(e.getPlayer(), e.getBlock()), "broke " + e.getBlock().getType(), e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onUse(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || b == null || !b.getType().isInteractable()) return;
        judge(e.getPlayer(), !visible(e.getPlayer(), b), "used " + b.getType(), e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK) return;
        judge(p, !p.hasLineOfSight(e.getEntity()), "hit " + e.getEntity().getType(), e);
    }

    private void judge(Player p, boolean occluded, String what, Cancellable e) {
        if (globallyExempt(p) || p.getGameMode() == GameMode.SPECTATOR) return;
        PlayerData d = data(p);
        if (!occluded) {
            d.occlusionBuffer = Math.max(0, d.occlusionBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.occlusionBuffer < cfgD("buffer", 2)) return;
        d.occlusionBuffer = 0;
        flag(p, what + " through a wall", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }

    /** Whether any face centre of the block can be reached from the eye without crossing an opaque block. */
    private static boolean visible(Player p, Block target) {
        Location eye = p.getEyeLocation();
        World w = target.getWorld();
        int ex = eye.getBlockX(), ey = eye.getBlockY(), ez = eye.getBlockZ();
        double[][] faces = {{0.99, 0.5, 0.5}, {0.01, 0.5, 0.5}, {0.5, 0.99, 0.5}, {0.5, 0.01, 0.5}, {0.5, 0.5, 0.99}, {0.5, 0.5, 0.01}};
        for (double[] f : faces) {
            double dx = target.getX() + f[0] - eye.getX(), dy = target.getY() + f[1] - eye.getY(), dz = target.getZ() + f[2] - eye.getZ();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            boolean clear = true;
            for (double t = 0; t < len && clear; t += STEP) {
                int x = (int) Math.floor(eye.getX() + dx * t / len), y = (int) Math.floor(eye.getY() + dy * t / len),
                        z = (int) Math.floor(eye.getZ() + dz * t / len);
                if (x == target.getX() && y == target.getY() && z == target.getZ()) break;
                if ((x != ex || y != ey || z != ez) && w.getBlockAt(x, y, z).getType().isOccluding()) clear = false;
            }
            if (clear) return true;
        }
        return false;
    }
}
