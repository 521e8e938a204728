package dev.sentinel.checks;

import dev.sentinel.Sentinel;
import dev.sentinel.core.PlayerData;

import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Base for every check. Settings are read under "checks.<id>.", and each instance is registered as
 * an event listener.
 */
public abstract class Check implements Listener {

    protected final Sentinel plugin;
    private final String id;

    protected Check(Sentinel plugin, String id) {
        this.plugin = plugin;
        this.id = id;
    }

    public String id() { return id; }

    public boolean enabled() {
        return plugin.getConfig().getBoolean(path("enabled"), true);
    }

    public double weight() {
        return plugin.getConfig().getDouble(path("weight"), 1.0);
    }

    /** When true, the check should call {@link #correctMovement} on a confirmed flag. */
    protected boolean shouldCancel() {
        // Shadow mode overrides the per-check cancel setting.
        if (isShadow()) return false;
        return plugin.getConfig().getBoolean(path("cancel"), false);
    }

    /** After a reliable movement flag, set the player back to {@code acceptedFrom}. */
    protected boolean correctMovement(Player p, Location acceptedFrom) {
        // This short-circuits, so no setback is attempted unless cancelling is on and the setback
        // service exists. Otherwise it returns false.
        return shouldCancel()
                && plugin.setbacks() != null
                && plugin.setbacks().setback(p, acceptedFrom, id);
    }

    /** Shadow mode: the check never cancels. */
    protected boolean isShadow() {
        // With no shadow service, no check is in shadow mode.
        return plugin.shadow() != null && plugin.shadow().isShadow(id);
    }

    /**
     * Example: id "reach-a" with key "weight" gives "checks.reach-a.weight".
     */
    protected String path(String key) { return "checks." + id + "." + key; }

    protected double cfgD(String key, double def) {
        return plugin.getConfig().getDouble(path(key), def);
    }

    protected int cfgI(String key, int def) {
        return plugin.getConfig().getInt(path(key), def);
    }

    protected PlayerData data(Player p) { return plugin.playerData().get(p); }

    /**
     * Global exemption gate — checks should bail if this returns true.
     * Catches: sentinel.bypass, disabled worlds/regions, server lag,
     * and ping over the hard cap.
     *
     * Motion listeners use {@link #movementGloballyExempt}, which also resets the
     * movement-prediction baseline while exempt.
     */
    protected boolean globallyExempt(Player p) {
        if (p.hasPermission("sentinel.bypass")) return true;
        if (worldDisabled(p)) return true;
        if (plugin.ticks().isLagging()) return true;
        int hardPing = plugin.getConfig().getInt("lag-compensation.hard-ping", 400);
        // The test is strictly greater, so a ping equal to hard-ping (default 400) is still
        // judged.
        return p.getPing() > hardPing;
    }

    protected boolean movementGloballyExempt(Player p) {
        PlayerData movement = data(p);
        // For 3000 ms after the last teleport the player counts as exempt even when globallyExempt
        // would say no. The grace test runs first, so globallyExempt is not consulted during
        // grace.
        boolean teleportGrace = System.currentTimeMillis() - movement.lastTeleport < 3000L;
        if (!teleportGrace && !globallyExempt(p)) return false;

        // reset the prediction at most once per tick
        long tick = plugin.ticks().currentTick();
        // Several motion listeners can reach this in the same tick. The stored tick keeps the
        // prediction reset to once per tick.
        if (movement.movementResetTick != tick) {
            movement.resetMovementPrediction();
            movement.movementResetTick = tick;
        }
        return true;
    }

    /** Whether this check should skip the player because of a disabled world or region. */
    protected boolean worldDisabled(Player p) {
        World w = p.getWorld();
        // A player with no world is treated as not disabled.
        if (w == null) return false;
        // Global disabled-worlds and disabled-regions are applied first.
        if (globallyDisabled(p)) return true;
        String name = w.getName();
        List<String> perCheck = plugin.getConfig().getStringList(path("disabled-worlds"));
        if (!perCheck.isEmpty() && perCheck.contains(name)) return true;
        return regionDisabled(p, path("disabled-regions"));
    }

    private boolean globallyDisabled(Player p) {
        World w = p.getWorld();
        if (w == null) return false;
        List<String> global = plugin.getConfig().getStringList("disabled-worlds");
        return (!global.isEmpty() && global.contains(w.getName()))
                || regionDisabled(p, "disabled-regions");
    }

    /**
     * Test the player's current location against every region under
     * {@code cfgPath}. Region shape:
     *
     *   - world: world                        # optional; empty = any
     *     min:   [minX, minY, minZ]           # inclusive
     *     max:   [maxX, maxY, maxZ]           # inclusive
     */
    private boolean regionDisabled(Player p, String cfgPath) {
        List<Map<?, ?>> regions = plugin.getConfig().getMapList(cfgPath);
        if (regions.isEmpty()) return false;
        Location loc = p.getLocation();
        String world = loc.getWorld() != null ? loc.getWorld().getName() : "";

        for (Map<?, ?> region : regions) {
            Object wObj = region.get("world");
            // A missing or empty world entry matches any world. When the location has no world,
            // only such regions can match.
            if (wObj != null && !String.valueOf(wObj).isEmpty()
                    && !String.valueOf(wObj).equals(world)) continue;

            double[] min = triple(region.get("min"));
            double[] max = triple(region.get("max"));
            // A region with a malformed corner is skipped rather than failing the whole lookup.
            if (min == null || max == null) continue;

            if (between(loc.getX(), min[0], max[0])
                    && between(loc.getY(), min[1], max[1])
                    && between(loc.getZ(), min[2], max[2])) {
                return true;
            }
        }
        return false;
    }

    private double[] triple(Object o) {
        // At least three entries are required, and any extra ones are ignored. A null or
        // non-numeric entry yields null.
        if (!(o instanceof List<?> list) || list.size() < 3) return null;
        try {
            return new double[]{
                ((Number) list.get(0)).doubleValue(),
                ((Number) list.get(1)).doubleValue(),
                ((Number) list.get(2)).doubleValue()
            };
        } catch (ClassCastException | NullPointerException ignored) { return null; }
    }

    private boolean between(double v, double a, double b) {
        // Bounds are inclusive and corners may come in either order, so min [10,0,10] with max
        // [0,64,0] still covers x = 5.
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    /** Soft-ping gate — checks can ask "is the player's RTT too high to judge reliably?" */
    protected boolean softPing(Player p) {
        // The test is strictly greater than the soft cap (default 120).
        return p.getPing() > plugin.getConfig().getInt("lag-compensation.soft-ping", 120);
    }

    protected void flag(Player p, String detail, double vl) {
        plugin.suspicion().violation(this, p, detail, vl);
    }

    /** Debug logging is on globally or for this check. */
    protected boolean debugEnabled() {
        return plugin.getConfig().getBoolean("debug.all-checks", false)
                || plugin.getConfig().getBoolean(path("debug"), false);
    }

    protected void debug(Player p, String msg) {
        if (!debugEnabled()) return;
        plugin.getLogger().info("[debug/" + id + "] " + p.getName() + " — " + msg);
    }

    protected boolean cfgBool(String key, boolean def) {
        return plugin.getConfig().getBoolean(path(key), def);
    }

    /**
     * Append a timestamp and return how many stamps in {@code q} fall inside the rolling
     * window. Stamps and window are in <b>milliseconds</b>.
     */
    protected int rateWindowCount(Deque<Long> q, long now, long windowMillis) {
        // The new stamp is added before pruning, so it is always counted. Only the head is pruned,
        // so stamps must be non-decreasing. A stamp exactly windowMillis old is kept: with a
        // window of 1000 and stamps 0, 500, 1000, the count at now 1000 is 3; at 1001 the 0 drops
        // out.
        q.addLast(now);
        while (!q.isEmpty() && now - q.peekFirst() > windowMillis) q.removeFirst();
        return q.size();
    }
}
