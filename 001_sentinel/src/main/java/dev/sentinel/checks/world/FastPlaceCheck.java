/*
 * Times each survival or adventure placement against the profile's previous one, and cancels it
 * when the gap is shorter than the configured minimum. A placement that passes is then compared
 * with the profile's places-per-second rate and only flagged, not cancelled, above the maximum.
 */
package dev.sentinel.checks.world;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;

public class FastPlaceCheck extends Check {

    public FastPlaceCheck(SentinelAI plugin) {
        super(plugin, "FastPlace", CheckCategory.WORLD);
    }

    public void onPlace(BlockPlaceEvent event, Player player) {
        if (!isEnabled()) return;
        if (player.getGameMode() == GameMode.CREATIVE ||
            player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        long now = System.currentTimeMillis();
        long last = p.getLastPlaceTime();
        long elapsed = now - last;
        // The previous place time is read before this placement is recorded, so elapsed spans the
        // gap to the last placement.
        p.recordBlockPlace();

        long minInterval = cfgInt("min-place-interval-ms", 100);
        double maxPPS    = cfgDouble("max-places-per-second", 8.0);

        // Check minimum interval between placements
        if (last > 0 && elapsed < minInterval) {
            // A last time of 0 skips the check. Confidence falls as the gap nears the minimum: 40
            // ms against 100 ms gives 1 − 0.4 = 0.6.
            double conf = Math.min(1.0, 1.0 - (double) elapsed / minInterval);
            flagAndPrevent(player, String.format("FastPlace[%dms interval]", elapsed), conf, true);
            event.setCancelled(true);
            return;
        }

        // Check block place rate
        double pps = p.getPlacesPerSecond();
        if (pps > maxPPS) {
            // Only rate-flagged, never cancelled: 10 pps over a maximum of 8 gives 2 / 4 = 0.5,
            // and 12 pps or more caps at 1.0.
            double conf = Math.min(1.0, (pps - maxPPS) / 4.0);
            flag(player, String.format("FastPlace[%.1f pps]", pps), conf);
        }
    }
}
