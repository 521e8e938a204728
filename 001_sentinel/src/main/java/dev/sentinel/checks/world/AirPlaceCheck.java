/*
 * Rejects a survival or adventure block placement when the clicked block is missing or is air, or
 * else when the placed block's center lies farther from the player's eyes than the configured
 * reach plus the profile's ping leniency. Creative and spectator players, and profiles in grace,
 * are skipped. Each failure calls flagAndPrevent and cancels the event.
 */
package dev.sentinel.checks.world;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;

public class AirPlaceCheck extends Check {

    public AirPlaceCheck(SentinelAI plugin) {
        super(plugin, "AirPlace", CheckCategory.WORLD);
    }

    public void onPlace(BlockPlaceEvent event, Player player) {
        if (!isEnabled()) return;
        if (player.getGameMode() == GameMode.CREATIVE ||
            player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        Block placed = event.getBlockPlaced();
        Block against = event.getBlockAgainst();

        // AirPlace: block placed against air
        boolean hasSupport = against != null &&
                !against.getType().isAir();

        // A null or air (air, cave air, void air) clicked block counts as no support. Any other
        // block type counts as support.
        if (!hasSupport) {
            flagAndPrevent(player, "AirPlace[no-support:" +
                placed.getLocation().toVector().toString() + "]", 0.90, true);
            event.setCancelled(true);
            // Returning here keeps a placement with no support from also being reach-checked and
            // flagged a second time.
            return;
        }

        // Check reach distance
        double reach = player.getEyeLocation()
            .distance(placed.getLocation().toCenterLocation());
        // With the default of 5.0, a block whose center is 5.3 blocks from the eyes passes only if
        // the ping leniency is at least 0.3.
        double maxReach = cfgDouble("max-place-reach", 5.0) +
            p.getPingLeniency();

        if (reach > maxReach) {
            flagAndPrevent(player,
                String.format("AirPlace/Reach[%.2fb]", reach),
                0.85, true);
            event.setCancelled(true);
        }
    }
}
