package dev.sentinel.setback;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;
import dev.sentinel.utils.ColorUtil;
import dev.sentinel.utils.Log;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * SetbackManager handles the "rubber-band" correction system.
 *
 * A setback teleports the player back to their last known ground position.
 */
public class SetbackManager {

    private final SentinelAI plugin;

    public SetbackManager(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /**
     * Perform a rubberband setback for a player.
     * Uses the player's last confirmed ground position from their profile.
     *
     * @param player    The player to setback
     * @param checkName The check that triggered this
     */
    public void setback(Player player, String checkName) {
        PlayerProfile profile = plugin.getProfileManager().getProfile(player);
        // Skips repeated setbacks while the cooldown is active, so several flags in quick
        // succession produce one teleport.
        if (profile.isSetbackCooldown()) return;

        Location safe = profile.getLastGroundLocation();
        // Null when no ground position has been recorded for this profile yet.
        if (safe == null) {
            // Fallback: use the world's spawn location
            safe = player.getWorld().getSpawnLocation();
        }

        // Apply grace and setback cooldown before teleporting
        profile.setGrace(1500L);
        // The cooldown is set before the teleport, so a check firing again during the teleport
        // returns early above; grace (1500) outlasts it (500).
        profile.setSetbackCooldown(500L);
        // Air time restarts from zero at the target position.
        profile.setAirTicks(0);

        player.teleport(safe);
        Log.debug("Setback: " + player.getName() + " for " + checkName);

        // Off unless the config enables it.
        if (plugin.getConfig().getBoolean("punishments.setback-notify", false)) {
            player.sendMessage(ColorUtil.c(
                    "&cYour movement was blocked by SentinelAI."));
        }
    }

    /**
     * Cancel a movement without teleporting.
     */
    public void cancelMovement(Player player, String checkName) {
        // Unlike setback(), this neither teleports nor sets the setback cooldown.
        PlayerProfile profile = plugin.getProfileManager().getProfile(player);
        // Short grace period after the cancel
        profile.setGrace(400L);
        Log.debug("CancelMove: " + player.getName() + " for " + checkName);
    }
}
