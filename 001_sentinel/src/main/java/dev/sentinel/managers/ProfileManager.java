package dev.sentinel.managers;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * One PlayerProfile per online player. The map is concurrent because the async flush and decay
 * tasks iterate it while the main thread adds and removes profiles.
 */
public class ProfileManager {

    private final Map<UUID, PlayerProfile> profiles = new ConcurrentHashMap<>();

    /** SentinelAI passes itself; profiles need nothing from it. */
    public ProfileManager(SentinelAI plugin) {
    }

    /** Never null: a profile is created on first use. */
    public PlayerProfile getProfile(Player player) {
        return profiles.computeIfAbsent(player.getUniqueId(),
                id -> new PlayerProfile(id, player.getName()));
    }

    /** Feeds the player's current ping into the profile's rolling average. */
    public void updatePing(Player player) {
        getProfile(player).recordPing(player.getPing());
    }

    /** No-op when no profile is held for the UUID. */
    public void remove(UUID uuid) {
        profiles.remove(uuid);
    }

    /** Live, read-only view of the profiles currently held. */
    public Collection<PlayerProfile> all() {
        return Collections.unmodifiableCollection(profiles.values());
    }
}
