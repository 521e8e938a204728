package dev.sentinel.violation;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;
import dev.sentinel.utils.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Manages violation decay, resets, and alert/punishment cooldown tracking.
 */
public class ViolationManager {

    private final SentinelAI plugin;

    /** Alert cooldowns: UUID -> (check -> last alert ms). */
    private final Map<UUID, Map<String, Long>> alertCooldowns = new ConcurrentHashMap<>();
    /** Punishment cooldowns: UUID -> (check -> last punish ms). */
    private final Map<UUID, Map<String, Long>> punishCooldowns = new ConcurrentHashMap<>();

    public ViolationManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /** Returns true if we should fire an alert for this check (cooldown not active). */
    public boolean shouldAlert(UUID uuid, String check) {
        // Read on every call, so a config change applies to the next check.
        long cooldownMs = plugin.getConfig().getLong("alerts.cooldown-ms", 1500L);
        Map<String, Long> map = alertCooldowns.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        Long last = map.get(check);
        // Cooldown is tracked per player and per check; the first alert for a check always passes.
        if (last != null && (now - last) < cooldownMs) return false;
        // The timestamp moves only when an alert fires. With 1500 ms: alert at 0, suppressed at
        // 1000, fires at 1600.
        map.put(check, now);
        return true;
    }

    /** Returns true if we should run a punishment command (cooldown not active). */
    public boolean shouldPunish(UUID uuid, String check) {
        // Same rule as shouldAlert(), with its own map and a 5000 ms default.
        long cooldownMs = plugin.getConfig().getLong("punishments.cooldown-ms", 5000L);
        Map<String, Long> map = punishCooldowns.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        Long last = map.get(check);
        if (last != null && (now - last) < cooldownMs) return false;
        map.put(check, now);
        return true;
    }

    /**
     * Decay all active profiles' VL by the configured decay factor.
     */
    public void decayAll() {
        // Default factor is 0.95 when the config has no value.
        double factor = plugin.getConfig().getDouble("violations.decay-factor", 0.95);
        for (PlayerProfile p : plugin.getProfileManager().all()) {
            p.decayViolations(factor);
        }
        Log.debug("VL decay applied to " + plugin.getProfileManager().all().size() + " profiles.");
    }

    /** Reset VL and cooldowns for one player. */
    public void resetPlayer(Player player) {
        // Clears cooldowns too, so the player's next flag can alert and punish immediately.
        plugin.getProfileManager().getProfile(player).resetAllViolations();
        alertCooldowns.remove(player.getUniqueId());
        punishCooldowns.remove(player.getUniqueId());
    }

    /** Clean up cooldown maps for a disconnecting player. */
    public void removePlayer(UUID uuid) {
        // Violation totals on the profile are left as they are.
        alertCooldowns.remove(uuid);
        punishCooldowns.remove(uuid);
    }

    /** Flush all profiles to the database. */
    public void flushAll() {
        for (PlayerProfile p : plugin.getProfileManager().all()) {
            // Writes totals for every profile currently held, whether or not they changed.
            plugin.getDatabaseManager().upsertPlayer(p.getUuid(), p.getName(), p.getTotalVL(), p.getTotalFlags());
        }
        Log.debug("VL flush complete.");
    }
}
