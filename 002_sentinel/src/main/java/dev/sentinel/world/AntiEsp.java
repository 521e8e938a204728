package dev.sentinel.world;

import dev.sentinel.Sentinel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anti-ESP occlusion (Pro, {@code antiesp.enabled}): a player who has no line of sight to another
 * player is not sent that player, so wall-hack/ESP clients have nothing to draw.
 *
 * <p>Per-viewer concealment with conservative reveal rules:
 * <ul>
 *   <li>multi-point occlusion — a target stays visible while a ray from the viewer's eyes reaches
 *       any of its sample points (eyes, body, feet, the four corners of its head) without passing
 *       through an occluding block;</li>
 *   <li>hysteresis — a target is hidden only after {@link #HIDE_AFTER} blocked passes in a row and
 *       shown again on the first clear one;</li>
 *   <li>never hidden: targets closer than {@link #NEAR} blocks, targets beyond tracking range
 *       {@link #RANGE} (the server does not send them anyway), anyone from a spectator;</li>
 *   <li>a ray budget per pass; pairs left over keep their state, and the first viewer rotates each pass.</li>
 * </ul>
 * Hiding goes through the server's per-plugin entity hiding ({@code hideEntity}/{@code showEntity}),
 * so it never reveals what another plug-in hid. Everything is shown again on {@link #stop}.
 */
public final class AntiEsp {

    static final long PERIOD_TICKS = 2L;
    static final int HIDE_AFTER = 3;
    static final double NEAR = 4.0;
    static final double RANGE = 48.0;
    static final int RAY_BUDGET = 2000;

    private final Sentinel plugin;
    /** viewer → targets hidden by us */
    private final Map<UUID, Set<UUID>> hidden = new HashMap<>();
    /** viewer → target → consecutive blocked passes */
    private final Map<UUID, Map<UUID, Integer>> blocked = new HashMap<>();
    private BukkitTask task;
    private int rotation;
    /** Rays left in the current pass. */
    private int rays;

    public AntiEsp(Sentinel plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (task != null) return;
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::pass, PERIOD_TICKS, PERIOD_TICKS);
    }

    /** Shows every player this class hid; safe when never started. */
    public void stop() {
        if (task != null) task.cancel();
        task = null;
        for (Map.Entry<UUID, Set<UUID>> e : hidden.entrySet()) {
            Player viewer = plugin.getServer().getPlayer(e.getKey());
            if (viewer == null) continue;
            for (UUID t : e.getValue()) {
                Player target = plugin.getServer().getPlayer(t);
                if (target != null) viewer.showEntity(plugin, target);
            }
        }
        hidden.clear();
        blocked.clear();
    }

    private void pass() {
        List<Player> online = new ArrayList<>(plugin.getServer().getOnlinePlayers());
        // Viewers that left take their hidden sets with them (the server forgets them too).
        Set<UUID> ids = new HashSet<>();
        for (Player p : online) ids.add(p.getUniqueId());
        hidden.keySet().retainAll(ids);
        blocked.keySet().retainAll(ids);

        int n = online.size();
        if (n < 2) return;
        rays = RAY_BUDGET;
        // The starting viewer rotates, so a spent budget never starves the same viewers.
        rotation = (rotation + 1) % n;
        for (int i = 0; i < n; i++) {
            Player viewer = online.get((rotation + i) % n);
            for (Player target : online) {
                if (target == viewer) continue;
                Boolean conceal = judge(viewer, target);
                if (conceal != null) apply(viewer, target, conceal);   // null: out of budget, keep state
            }
        }
    }

    /** true = no line of sight, false = show, null = not judged this pass. */
    private Boolean judge(Player viewer, Player target) {
        if (viewer.getGameMode() == GameMode.SPECTATOR) return false;
        Location eye = viewer.getEyeLocation();
        Location feet = target.getLocation();
        if (eye.getWorld() == null || !eye.getWorld().equals(feet.getWorld())) return false;
        double dist = eye.distance(feet);
        if (dist < NEAR || dist > RANGE) return false;
        if (rays <= 0) return null;
        double top = target.getEyeLocation().getY();
        double[][] points = {
                {feet.getX(), top, feet.getZ()},
                {feet.getX(), (feet.getY() + top) / 2, feet.getZ()},
                {feet.getX(), feet.getY() + 0.1, feet.getZ()},
                {feet.getX() - 0.3, top + 0.2, feet.getZ() - 0.3},
                {feet.getX() + 0.3, top + 0.2, feet.getZ() - 0.3},
                {feet.getX() - 0.3, top + 0.2, feet.getZ() + 0.3},
                {feet.getX() + 0.3, top + 0.2, feet.getZ() + 0.3}};
        for (double[] pt : points) {
            rays--;
            if (clear(eye.getWorld(), eye.getX(), eye.getY(), eye.getZ(), pt[0], pt[1], pt[2])) return false;
        }
        return true;
    }

    private void apply(Player viewer, Player target, boolean conceal) {
        Set<UUID> mine = hidden.computeIfAbsent(viewer.getUniqueId(), k -> new HashSet<>());
        Map<UUID, Integer> streaks = blocked.computeIfAbsent(viewer.getUniqueId(), k -> new HashMap<>());
        UUID t = target.getUniqueId();
        if (!conceal) {
            streaks.remove(t);
            if (mine.remove(t)) viewer.showEntity(plugin, target);
            return;
        }
        int streak = streaks.merge(t, 1, Integer::sum);
        if (streak >= HIDE_AFTER && !mine.contains(t)) {
            viewer.hideEntity(plugin, target);
            mine.add(t);
        }
    }

    /**
     * Walks the blocks a segment passes through (voxel traversal) and reports whether none of them,
     * apart from the two end blocks, occludes.
     */
    static boolean clear(World w, double x0, double y0, double z0, double x1, double y1, double z1) {
        int x = floor(x0), y = floor(y0), z = floor(z0);
        int ex = floor(x1), ey = floor(y1), ez = floor(z1);
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tmx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - x0 : x0 - x) * tdx;
        double tmy = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - y0 : y0 - y) * tdy;
        double tmz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - z0 : z0 - z) * tdz;
        int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int i = 0; i < steps; i++) {
            if (tmx <= tmy && tmx <= tmz) { x += sx; tmx += tdx; }
            else if (tmy <= tmz) { y += sy; tmy += tdy; }
            else { z += sz; tmz += tdz; }
            if (x == ex && y == ey && z == ez) return true;
            if (y < w.getMinHeight() || y >= w.getMaxHeight()) continue;
            if (w.getBlockAt(x, y, z).getType().isOccluding()) return false;
        }
        return true;
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }
}
