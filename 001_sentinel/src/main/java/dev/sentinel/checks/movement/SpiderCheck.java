/*
 * Spots a player rising through the air against a wall, with nothing near them that allows
 * climbing. Each move event updates a climb-tick counter kept on the PlayerProfile. A rising,
 * airborne move next to a solid block at eye level adds one, and moves that don't fit decay or
 * reset it. When the counter reaches the configured threshold the player is flagged and set back,
 * the move is cancelled and the counter restarts.
 */
package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public class SpiderCheck extends Check {

    // Blocks that allow legitimate climbing
    private static final Set<Material> CLIMBABLE = Set.of(
            Material.LADDER,
            Material.VINE,
            Material.SCAFFOLDING,
            Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT,
            Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT,
            Material.CAVE_VINES, Material.CAVE_VINES_PLANT
    );

    private static final Set<Material> LIQUID = Set.of(
            Material.WATER, Material.LAVA, Material.BUBBLE_COLUMN
    );

    public SpiderCheck(SentinelAI plugin) {
        super(plugin, "Spider", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        if (isExempt(player)) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        // Positive dy is upward; moves at or below 0.01 decay the counter by 2, floored at 0, so a
        // short descent quickly clears a partial climb.
        double dy = event.getTo().getY() - event.getFrom().getY();

        // Only care about upward movement
        if (dy <= 0.01) { p.setClimbTicks(Math.max(0, p.getClimbTicks() - 2)); return; }

        // On ground — reset
        if (player.isOnGround()) {
            p.setClimbTicks(0);
            return;
        }

        // Check if on climbable block or near one
        Location to   = event.getTo();
        Block at   = to.getBlock();
        // Half a block below the destination catches a climbable or liquid block just under the
        // feet.
        Block below = to.clone().subtract(0, 0.5, 0).getBlock();

        boolean onClimbable = CLIMBABLE.contains(at.getType())
                || CLIMBABLE.contains(below.getType())
                || player.isClimbing();

        // isNearLiquid only looks at the four side blocks on the foot row, beside the two blocks
        // checked here.
        boolean onLiquid = LIQUID.contains(at.getType()) || LIQUID.contains(below.getType())
                || player.isSwimming() || isNearLiquid(to);

        if (onClimbable || onLiquid) {
            p.setClimbTicks(0);
            return;
        }

        // Jump grace
        if (System.currentTimeMillis() - p.getLastJumpTime() < 800) {
            // Rising within 800 ms of the profile's last jump is treated as the jump itself.
            p.setClimbTicks(0); return;
        }

        // Check for wall-adjacent solid blocks at eye level (indicates wall climbing)
        boolean wallClimbing = isAdjacentSolidAtEyeLevel(player, to);

        // Rising in open air away from walls decays by only 1, so a brief gap in the wall doesn't
        // wipe the count.
        if (!wallClimbing) { p.setClimbTicks(Math.max(0, p.getClimbTicks() - 1)); return; }

        // Ascending off-ground while flush against a wall for too many ticks = spider
        int climbTicks = p.getClimbTicks() + 1;
        p.setClimbTicks(climbTicks);

        // With the default 8, confidence is (ticks - 8) / 8: 0.0 on the eighth tick, 0.5 at 12,
        // capped at 1.0 from 16.
        int threshold = cfgInt("climb-tick-threshold", 8);
        if (climbTicks >= threshold) {
            double conf = Math.min(1.0, (climbTicks - threshold) / 8.0);
            flagAndPrevent(player,
                    String.format("Spider[dy=%.2f,ticks=%d]", dy, climbTicks),
                    conf, true);
            plugin.getSetbackManager().setback(player, "Spider");
            event.setCancelled(true);
            // Reset after punishing, so another flag needs a fresh run of threshold ticks.
            p.setClimbTicks(0);
        }
    }

    /** Returns true if there's a solid block at the player's eye level in any horizontal direction. */
    private boolean isAdjacentSolidAtEyeLevel(Player player, Location loc) {
        // Eye level is taken 0.2 below the eye, then floored to a block row.
        int eyeY = Location.locToBlock(loc.getY() + player.getEyeHeight() - 0.2);
        // Example: feet at y 64.0 with eye height 1.62 gives 65.42, which floors to block row 65.
        int x = loc.getBlockX(), z = loc.getBlockZ();
        World w = loc.getWorld();
        // Only the four cardinal neighbours are tested; diagonal blocks never count as a wall.
        return w.getBlockAt(x + 1, eyeY, z).getType().isSolid()
                || w.getBlockAt(x - 1, eyeY, z).getType().isSolid()
                || w.getBlockAt(x, eyeY, z + 1).getType().isSolid()
                || w.getBlockAt(x, eyeY, z - 1).getType().isSolid();
    }

    private boolean isNearLiquid(Location loc) {
        int x = loc.getBlockX(), y = loc.getBlockY(), z = loc.getBlockZ();
        World w = loc.getWorld();
        return LIQUID.contains(w.getBlockAt(x + 1, y, z).getType())
                || LIQUID.contains(w.getBlockAt(x - 1, y, z).getType())
                || LIQUID.contains(w.getBlockAt(x, y, z + 1).getType())
                || LIQUID.contains(w.getBlockAt(x, y, z - 1).getType());
    }

    /**
     * Having flight allowed exempts a player even while they aren't flying.
     */
    private boolean isExempt(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isFlying()
                || p.getAllowFlight()
                || p.isInsideVehicle();
    }
}
