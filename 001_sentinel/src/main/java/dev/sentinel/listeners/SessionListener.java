/*
 * Handles session start and end. On join it sets a grace period and saves the player's totals on
 * the plugin's async pool. On quit it saves again asynchronously, then drops the profile,
 * violations and pending prevention. Both handlers run at MONITOR priority.
 */
package dev.sentinel.listeners;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class SessionListener implements Listener {

    private final SentinelAI plugin;

    public SessionListener(SentinelAI plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Set a grace period so checks don't false-positive immediately
        PlayerProfile profile = plugin.getProfileManager().getProfile(event.getPlayer());
        // This grace of 6000 is the largest set anywhere in these listeners.
        profile.setGrace(6000L);

        // The lambda captures the profile object, so the totals are read when the task runs, not
        // when the player joins.
        plugin.getAsyncPool().execute(() ->
            plugin.getDatabaseManager().upsertPlayer(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getName(),
                profile.getTotalVL(),
                profile.getTotalFlags()
            )
        );
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        PlayerProfile profile = plugin.getProfileManager().getProfile(event.getPlayer());
        // The profile reference is captured before remove() below, so the queued save still reads
        // its totals after the manager has dropped it.
        plugin.getAsyncPool().execute(() ->
            plugin.getDatabaseManager().upsertPlayer(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getName(),
                profile.getTotalVL(),
                profile.getTotalFlags()
            )
        );
        plugin.getProfileManager().remove(event.getPlayer().getUniqueId());
        // CombatListener.onQuit also clears these two managers, so each must tolerate being called
        // for a player already removed.
        plugin.getViolationManager().removePlayer(event.getPlayer().getUniqueId());
        plugin.getPreventionEngine().clear(event.getPlayer().getUniqueId());
    }
}
