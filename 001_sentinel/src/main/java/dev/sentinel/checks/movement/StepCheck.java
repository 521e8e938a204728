/*
 * Catches players who climb a block taller than a normal step in one move while standing on the
 * ground. Rises between max-step-height and 1.5 blocks are counted on the PlayerProfile after
 * grounding, bouncy-block and jump filters. Flat or falling moves decay the count by one. Reaching
 * the threshold flags the player, sets them back, cancels the move and clears the count.
 */
package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

public class StepCheck extends Check {

    public StepCheck(SentinelAI plugin) {
        super(plugin, "Step", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        if (isExempt(player)) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        double dy = event.getTo().getY() - event.getFrom().getY();
        // Default 0.6 is the allowed single-move rise; only rises above it count.
        double maxStep = cfgDouble("max-step-height", 0.6);

        // Only track upward movement larger than normal step
        if (dy <= maxStep || dy > 1.5) {
            // Decay on legit movement
            if (dy <= 0) p.setStepCount(Math.max(0, p.getStepCount() - 1));
            // Rises above 1.5 and small positive rises leave the count unchanged; only dy <= 0
            // decays it.
            return;
        }

        // Now we have a dy > maxStep (suspicious)
        // Require: on ground last tick + not just jumped
        if (!player.isOnGround()) return;
        // Ground ticks come from the profile; fewer than 2 means the player wasn't standing long
        // enough to rule out a jump.
        if (p.getGroundTicks() < 2) return; // Wasn't stable on ground
        if (p.getAirTicks() > 0) return;     // Just landed

        // Check if there's a slime or honey block below
        if (isNearSpecialBlock(player)) { p.setStepCount(0); return; }

        // Grace for recent jump
        if (System.currentTimeMillis() - p.getLastJumpTime() < 800) { p.setStepCount(0); return; }

        int stepCount = p.getStepCount() + 1;
        p.setStepCount(stepCount);

        int threshold = cfgInt("step-threshold", 4);
        if (stepCount >= threshold) {
            // Confidence grows with overshoot, e.g. dy 0.85 over 0.6 gives 0.5 and dy 1.1 or more
            // gives 1.0.
            double conf = Math.min(1.0, (dy - maxStep) / 0.5);
            flagAndPrevent(player, String.format("Step[dy=%.2f]", dy), conf, true);
            plugin.getSetbackManager().setback(player, "Step");
            event.setCancelled(true);
            p.setStepCount(0);
        }
    }

    private boolean isNearSpecialBlock(Player player) {
        // Checks the block at the feet and the two below it, so a slime or honey block up to two
        // blocks down voids the move.
        for (int i = 0; i <= 2; i++) {
            Material m = player.getLocation().clone().subtract(0, i, 0).getBlock().getType();
            if (m == Material.SLIME_BLOCK || m == Material.HONEY_BLOCK) return true;
        }
        return false;
    }

    private boolean isExempt(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isFlying()
                || p.getAllowFlight()
                || p.isInsideVehicle();
    }
}
