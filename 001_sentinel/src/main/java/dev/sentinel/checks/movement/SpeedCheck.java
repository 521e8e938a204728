package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Flags horizontal movement faster than the allowed speed, both per move
 * (instant) and over the profile's average, with TPS and ping leniency.
 */
public class SpeedCheck extends Check {

    /**
     * Horizontal blocks per move allowed before potion, walk-speed and leniency terms are added.
     */
    private static final double BASE_SPRINT = 0.292;
    private static final double SPEED_PER_LEVEL = 0.084;
    private static final double SPRINT_JUMP_BONUS = 0.08; // extra from sprint-jumping
    private static final Set<Material> ICE_TYPES = Set.of(
            Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE, Material.FROSTED_ICE);
    static final Set<Material> LIQUID = Set.of(
            Material.WATER, Material.LAVA, Material.BUBBLE_COLUMN);

    public SpeedCheck(SentinelAI plugin) {
        super(plugin, "Speed", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        if (isExempt(player)) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        double dx = event.getTo().getX() - event.getFrom().getX();
        double dz = event.getTo().getZ() - event.getFrom().getZ();
        double speed = Math.sqrt(dx * dx + dz * dz);

        // Skip special environments
        if (isInOrNearLiquid(player)) return;
        if (isOnIce(player)) return;
        // Knockback compensation
        long msSinceKb = System.currentTimeMillis() - p.getLastKbTime();
        // Within 300 ms of knockback neither the instant nor the average check runs.
        if (msSinceKb < 300) return;
        // Airborne phase still lenient
        if (p.getAirTicks() <= 3 && p.getLastDeltaY() > 0.05) return;

        // Reached only on land, off ice, and past the early rising ticks of a jump. Only these moves
        // feed the average, so liquid, ice and knockback moves stay out of it.
        p.recordSpeed(speed);
        double maxSpeed = getMaxAllowedSpeed(player, p);

        // TPS compensation
        double tpsMult = plugin.getTpsMonitor().getLeniencyMultiplier();
        // Ping compensation: +0.04 per unit of ping leniency
        double pingBuf = p.getPingLeniency() * 0.04;

        // The ping buffer applies only to the instant limit. With base 0.292, TPS multiplier 1.0
        // and ping leniency 1, instant = 0.365 + 0.04 = 0.405 and average = 0.327.
        double instantLimit = (maxSpeed * cfgDouble("instant-multiplier", 1.25)) * tpsMult + pingBuf;
        double averageLimit = (maxSpeed * cfgDouble("average-multiplier", 1.12)) * tpsMult;

        // Instant check
        if (speed > instantLimit) {
            // Confidence: how far above the limit, scaled by 0.15
            double conf = Math.min(1.0, (speed - instantLimit) / 0.15);
            // Speed must exceed the limit by at least 0.075 to act; smaller overshoots pass
            // silently.
            if (conf >= 0.50) {
                flagAndPrevent(player,
                        String.format("Speed/Instant[%.3f>%.3f]", speed, instantLimit), conf, true);
                plugin.getSetbackManager().setback(player, "Speed");
                // The average check below still runs on a cancelled move.
                event.setCancelled(true);
            }
        }

        // Average check
        double avg = p.getAverageSpeed();
        if (avg > averageLimit) {
            double conf = Math.min(1.0, (avg - averageLimit) / 0.10);
            // The average must exceed its limit by at least 0.04 to flag.
            if (conf >= 0.40) {
                flag(player, String.format("Speed/Avg[%.3f>%.3f]", avg, averageLimit), conf);
            }
        }
    }

    private double getMaxAllowedSpeed(Player player, PlayerProfile p) {
        double max = BASE_SPRINT;

        // Speed potion effect
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            // The amplifier is zero-based, so Speed II adds 2 × 0.084 = 0.168.
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            max += SPEED_PER_LEVEL * amp;
        }

        // Dolphin's Grace gives a temporary boost
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) max += 0.12;

        // Walk speed above the default of 0.2
        float ws = player.getWalkSpeed();
        // A walk speed of 0.3 adds 0.1 × 1.4 = 0.14.
        if (ws > 0.2f) max += (ws - 0.2f) * 1.4;

        return max;
    }

    private boolean isInOrNearLiquid(Player player) {
        Block at = player.getLocation().getBlock();
        // Half a block below also catches standing on a liquid surface.
        Block below = player.getLocation().clone().subtract(0, 0.5, 0).getBlock();
        return LIQUID.contains(at.getType()) || LIQUID.contains(below.getType())
                || player.isSwimming();
    }

    private boolean isOnIce(Player player) {
        Block below = player.getLocation().clone().subtract(0, 0.1, 0).getBlock();
        return ICE_TYPES.contains(below.getType());
    }

    static boolean isExempt(Player player) {
        return player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || player.isFlying()
                || player.isGliding()
                || player.isInsideVehicle();
    }
}
