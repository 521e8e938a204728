package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Glide: falling slower than gravity allows. In free fall each move's dy follows from the last
 * one as (dy - 0.08) * 0.98; falls that stay above that curve for several moves are counted.
 */
public class GlideCheck extends Check {

    private static final double GRAVITY = 0.08;
    private static final double DRAG    = 0.98;

    /** dy of the player's previous move, kept only while that move was airborne. */
    private final Map<UUID, Double> lastAirDeltaY = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> slowFallTicks = new ConcurrentHashMap<>();

    public GlideCheck(SentinelAI plugin) {
        super(plugin, "Glide", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);

        double dy = p.getLastDeltaY();
        if (p.isOnGround() || FlyCheck.isExempt(player) || FlyCheck.isNearExemptBlock(event.getTo())) {
            lastAirDeltaY.remove(uuid);
            slowFallTicks.remove(uuid);
            return;
        }
        Double prev = lastAirDeltaY.put(uuid, dy);
        if (prev == null || p.isInGrace()) return;
        if (dy >= 0) return; // rising or level moves belong to Fly and AirJump

        double expected = (prev - GRAVITY) * DRAG;
        double excess = dy - expected;
        if (excess > cfgDouble("tolerance", 0.03)) {
            int ticks = slowFallTicks.merge(uuid, 1, Integer::sum);
            int limit = cfgInt("max-slow-ticks", 5);
            if (ticks >= limit) {
                // Example: falling at -0.05 a move where -0.16 is due gives 0.11 excess and 0.73.
                double conf = Math.min(1.0, excess / 0.15);
                flagAndPrevent(player, String.format("Glide[dy=%.3f>%.3f,ticks=%d]", dy, expected, ticks), conf, true);
                plugin.getSetbackManager().setback(player, "Glide");
                event.setCancelled(true);
                slowFallTicks.remove(uuid);
            }
        } else {
            slowFallTicks.computeIfPresent(uuid, (k, v) -> v > 1 ? v - 1 : null);
        }
    }
}
