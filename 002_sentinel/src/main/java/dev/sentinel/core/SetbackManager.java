package dev.sentinel.core;

import dev.sentinel.Sentinel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Movement setbacks (rubberband).
 *
 * When a check flags a player for impossible motion/position, the player is
 * teleported back to their last accepted, supported location.
 *
 * Safety rules (a bad setback is worse than no setback):
 *   - The target is the stored anchor, or the supplied accepted-from position
 *     when no valid anchor exists.
 *   - Every target is re-validated against the player's current world before use.
 *   - A per-player cooldown prevents teleport spam.
 *   - Skipped for high-ping players (their view of position is too stale to
 *     correct reliably).
 *   - Toggled via setbacks.enabled (on by default).
 */
public final class SetbackManager {

    private final Sentinel plugin;

    /** player -> timestamp (ms) of their last applied setback. */
    private final Map<UUID, Long> lastSetback = new HashMap<>();
    /** player -> last supported anchor. */
    private final Map<UUID, Location> anchors = new HashMap<>();
    /** cumulative setbacks this session. */
    private final Map<UUID, Integer> counts = new HashMap<>();

    public SetbackManager(Sentinel plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("setbacks.enabled", true);
    }

    /**
     * Stores an accepted position as the player's setback anchor, if it is in
     * the player's world and has solid ground beneath it. Otherwise nothing
     * is stored.
     */
    public void anchorAccepted(Player p, Location acceptedFrom) {
        if (!validFor(p, acceptedFrom) || !supported(acceptedFrom)) {
            return;
        }
        // The anchor is a copy, so later changes to the caller's Location cannot move it.
        // lastGroundLocation gets a separate copy so the two never share one object.
        Location safe = acceptedFrom.clone();
        anchors.put(p.getUniqueId(), safe);
        if (plugin.playerData() != null) {
            plugin.playerData().get(p).lastGroundLocation = safe.clone();
        }
    }

    /**
     * Rubberbands {@code p} to its stored anchor.
     * @return true if a teleport was applied.
     */
    public boolean setback(Player p, String reason) {
        return setback(p, null, reason);
    }

    /**
     * Rubberbands {@code p} to its stored anchor, or to {@code acceptedFrom}
     * when no valid anchor exists.
     * @return true if a teleport was applied.
     */
    public boolean setback(Player p, Location acceptedFrom, String reason) {
        if (!enabled()) return false;
        UUID id = p.getUniqueId();

        int maxPing = plugin.getConfig().getInt("setbacks.max-ping", 250);
        // With the default 250, a player at 251 ms ping is never set back. No cooldown or counter
        // is touched.
        if (p.getPing() > maxPing) return false; // stale position info = unsafe

        long now = System.currentTimeMillis();
        long minInterval = plugin.getConfig().getLong("setbacks.min-interval-ms", 500);
        Long prev = lastSetback.get(id);
        // With the default 500 ms, a second setback 300 ms after the last one returns false. The
        // timestamp is stored only after a teleport succeeds.
        if (prev != null && now - prev < minInterval) return false; // cooldown

        // Prefer the stored anchor; fall back to the supplied position.
        Location target = anchors.get(id);
        // The stored anchor fails validation after a world change. The supplied position is then
        // tried instead.
        if (!validFor(p, target)) {
            target = acceptedFrom;
        }
        if (!validFor(p, target)) return false;

        // Reset fall distance; if the teleport is rejected, leave the cooldown,
        // counter and prediction state untouched.
        p.setFallDistance(0);
        // A copy is passed, so the stored anchor stays unchanged whatever is done with the
        // argument.
        if (!p.teleport(target.clone())) {
            return false;
        }

        // Use the position the server actually applied.
        Location applied = p.getLocation().clone();
        lastSetback.put(id, now);
        int n = counts.merge(id, 1, Integer::sum);
        if (plugin.playerData() != null) {
            plugin.playerData().get(p).resetMovementPrediction(applied);
        }

        if (plugin.getConfig().getBoolean("setbacks.debug", false)) {
            plugin.getLogger().info("[setback] " + p.getName() + " → "
                    + applied.getBlockX() + " " + applied.getBlockY() + " "
                    + applied.getBlockZ() + " (" + reason + ", " + n + " this session)");
        }
        return true;
    }

    /**
     * The destination must be in the player's world and have finite
     * coordinates, so a stale or broken location is never used.
     */
    private boolean validFor(Player p, Location loc) {
        return loc != null && loc.getWorld() != null
                && loc.getWorld().equals(p.getWorld())
                && Double.isFinite(loc.getX()) && Double.isFinite(loc.getY())
                && Double.isFinite(loc.getZ());
    }

    /**
     * The destination has to look like a place a player could stand: at least
     * one of the sampled points just below the player's footprint must be a
     * non-passable block.
     */
    private boolean supported(Location loc) {
        // This samples a 3x3 grid at -0.31, 0 and +0.31 on x and z, 0.05 below the feet. One solid
        // sample is enough, so standing on a block edge still counts as supported.
        double half = 0.31; // about half the player's width plus slack
        double[] offsets = {-half, 0, half};
        for (double dx : offsets) {
            for (double dz : offsets) {
                // add() changes the Location it is called on, so each sample works on its own
                // copy.
                if (!loc.clone().add(dx, -0.05, dz).getBlock().isPassable()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int count(UUID id) {
        return counts.getOrDefault(id, 0);
    }

    /**
     * This drops only the anchor and keeps the cooldown and the session count. forget() clears all
     * three.
     */
    public void forgetAnchor(UUID id) {
        anchors.remove(id);
    }

    public void forget(UUID id) {
        lastSetback.remove(id);
        anchors.remove(id);
        counts.remove(id);
    }
}
