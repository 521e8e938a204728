/*
 * Limits how often alerts fire by remembering, per player and per check, when the last alert was
 * allowed, and writes every profile's totals to the database on demand. Reset and remove calls
 * drop a player's cooldown entries.
 */
package dev.sentinel.managers;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Manages alert cooldowns and DB flushing.
 */
public class ViolationManager {

    private final SentinelAI plugin;
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();
    private static final long DEFAULT_COOLDOWN = 2000L;

    public ViolationManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true if an alert should be sent (cooldown has passed).
     */
    public boolean shouldAlert(UUID uuid, String checkName) {
        long cooldown = plugin.getConfig().getLong("alerts.cooldown-ms", DEFAULT_COOLDOWN);
        Map<String, Long> playerCooldowns = cooldowns.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        Long last = playerCooldowns.get(checkName);
        // With the default 2000 ms, an alert allowed at time 1000 blocks a request at 2500; a
        // refused call records nothing, so a request at 3000 is allowed and becomes the new start.
        if (last != null && (now - last) < cooldown) {
            return false;
        }
        playerCooldowns.put(checkName, now);
        return true;
    }

    /**
     * Flush all violation data to the database.
     */
    public void flushToDB() {
        // One upsert per loaded profile, run on whichever thread calls this method.
        for (PlayerProfile profile : plugin.getProfileManager().all()) {
            plugin.getDatabaseManager().upsertPlayer(
                profile.getUuid(),
                profile.getName(),
                profile.getTotalVL(),
                profile.getTotalFlags()
            );
        }
    }

    /**
     * Reset violations and alert cooldowns for a player.
     */
    public void resetPlayer(Player player) {
        plugin.getProfileManager().getProfile(player).resetAllViolations();
        cooldowns.remove(player.getUniqueId());
    }

    public void removePlayer(UUID uuid) {
        cooldowns.remove(uuid);
    }
}
