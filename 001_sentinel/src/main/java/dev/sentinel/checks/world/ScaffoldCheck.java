package dev.sentinel.checks.world;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Detects Scaffold / ScaffoldWalk hacks which place blocks under feet
 * while moving, often at precise rates and illegal angles.
 */
public class ScaffoldCheck extends Check {

    public ScaffoldCheck(SentinelAI plugin) {
        super(plugin, "Scaffold", CheckCategory.WORLD);
    }

    /**
     * All three sub-checks run on every placement. Only the below-feet one cancels.
     */
    public void onPlace(BlockPlaceEvent event, Player player) {
        if (!isEnabled()) return;
        if (player.getGameMode() == GameMode.CREATIVE ||
            player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        Block placed = event.getBlockPlaced();

        subBelowFeet(player, placed, p, event);
        subPlaceRate(player, p);
        subIllegalAngle(player, placed, p, event);
    }

    // ── Sub-check: Block placed directly below feet while player airborne ──

    private void subBelowFeet(Player player, Block placed,
                               PlayerProfile p, BlockPlaceEvent event) {
        Location pLoc = player.getLocation();
        Location bLoc = placed.getLocation();

        // The block must lie within one block horizontally of the feet and one to two blocks
        // beneath them.
        boolean directlyBelow =
            Math.abs(bLoc.getX() - pLoc.getX()) < 1.0 &&
            Math.abs(bLoc.getZ() - pLoc.getZ()) < 1.0 &&
            pLoc.getY() - bLoc.getY() >= 1.0 &&
            pLoc.getY() - bLoc.getY() <= 2.0;

        if (!directlyBelow) { p.setScaffoldCount(0); return; }

        // Must not be on ground — block placed under feet mid-air is Scaffold
        if (player.isOnGround()) { p.setScaffoldCount(0); return; }

        // Only airborne below-feet placements in a row raise this count. Any other placement and a
        // flag reset it.
        int count = p.getScaffoldCount() + 1;
        p.setScaffoldCount(count);

        int threshold = cfgInt("air-place-threshold", 3);
        if (count >= threshold) {
            // With the default threshold of 3, the first flag has confidence 0.5. It reaches 1.0
            // at six.
            double conf = Math.min(1.0, count / 6.0);
            flagAndPrevent(player, String.format("Scaffold/BelowFeet[n=%d]", count), conf, true);
            event.setCancelled(true);
            p.setScaffoldCount(0);
        }
    }

    // ── Sub-check: Placement rate too high ─────────────────────────────────

    private void subPlaceRate(Player player, PlayerProfile p) {
        double pps = p.getPlacesPerSecond();
        double maxPPS = cfgDouble("max-places-per-second", 8.0);
        if (pps > maxPPS) {
            double conf = Math.min(1.0, (pps - maxPPS) / 4.0);
            flag(player, String.format("Scaffold/Rate[%.1f pps]", pps), conf);
        }
    }

    // ── Sub-check: Illegal placement angle (behind player) ─────────────────

    private void subIllegalAngle(Player player, Block placed,
                                  PlayerProfile p, BlockPlaceEvent event) {
        // Calculate yaw-based forward vector
        double yaw = Math.toRadians(player.getLocation().getYaw());
        // Yaw 0 faces +Z, so the forward vector is (−sin, cos).
        double fx  = -Math.sin(yaw);
        double fz  =  Math.cos(yaw);

        // Vector from player to placed block
        double dx = placed.getX() + 0.5 - player.getLocation().getX();
        double dz = placed.getZ() + 0.5 - player.getLocation().getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Within half a block horizontally, the direction to the block is too unstable to give an
        // angle.
        if (len < 0.5) return;

        // Dot product — negative = behind player
        double dot = (fx * dx + fz * dz) / len;
        // Clamped because rounding can push the cosine past ±1, where acos returns NaN.
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));

        // Flag placements further off the forward axis than the configured maximum
        double maxAngle = cfgDouble("max-place-angle", 150.0);
        // 0° is straight ahead and 180° is directly behind. With the default 150, a block at 165°
        // gives 0.5.
        if (angle > maxAngle) {
            double conf = Math.min(1.0, (angle - maxAngle) / 30.0);
            flag(player, String.format("Scaffold/Angle[%.0f°]", angle), conf);
        }
    }
}
