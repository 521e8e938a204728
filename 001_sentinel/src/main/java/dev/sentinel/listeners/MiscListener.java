package dev.sentinel.listeners;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles join/quit events to manage player profiles.
 */
public class MiscListener implements Listener {

    private final SentinelAI plugin;

    public MiscListener(SentinelAI plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Called only for its effect; the returned profile is discarded.
        plugin.getProfileManager().getProfile(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The profile is taken now, before the MONITOR quit handler removes it. The database write
        // runs on the async executor rather than on the event thread.
        PlayerProfile profile = plugin.getProfileManager().getProfile(player);
        plugin.getAsyncPool().execute(() -> {
            if (profile != null) {
                plugin.getDatabaseManager().upsertPlayer(
                    profile.getUuid(),
                    profile.getName(),
                    profile.getTotalVL(),
                    profile.getTotalFlags()
                );
            }
        });
    }
}
