package dev.sentinel.prevention;

import dev.sentinel.SentinelAI;
import dev.sentinel.utils.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Prevention Engine.
 *
 * prevent() queues a player for prevention. A later call to
 * consumePrevention() reports whether a prevention was pending and clears it,
 * so the caller can cancel the action.
 */
public class PreventionEngine {

    private final SentinelAI plugin;
    /** Player UUID -> queued prevention. */
    private final Map<UUID, String> pendingPrevention = new ConcurrentHashMap<>();

    public PreventionEngine(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /**
     * Queue prevention for a player.
     *
     * @param player      The player
     * @param checkName   Which check triggered this
     */
    public void prevent(Player player, String checkName) {
        // A second prevent() before consumption overwrites the check name, so at most one
        // prevention is held per player and repeated flags still cancel only one action.
        pendingPrevention.put(player.getUniqueId(), checkName);
        Log.debug("Prevention queued: " + player.getName() + " [" + checkName + "]");
    }

    /**
     * Consume the pending prevention, if any.
     *
     * @param player      The player
     * @return true if a prevention was pending (and will be consumed), false otherwise
     */
    public boolean consumePrevention(Player player) {
        // remove() reads and clears in one map operation, so two concurrent consumers cannot both
        // get true for the same queued prevention.
        String check = pendingPrevention.remove(player.getUniqueId());
        if (check != null) {
            Log.debug("Prevention consumed: " + player.getName() + " [" + check + "]");
            return true;
        }
        return false;
    }

    /**
     * Check whether a prevention is pending without consuming it.
     */
    public boolean hasPrevention(Player player) {
        // Peeks only; the entry stays queued for a later consumePrevention().
        return pendingPrevention.containsKey(player.getUniqueId());
    }

    public void clear(UUID uuid) {
        // No-op when nothing is queued for this UUID.
        pendingPrevention.remove(uuid);
    }
}
