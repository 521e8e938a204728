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
 * Air jump / double jump: in the air, gravity only ever lowers the vertical speed, so a move that
 * rises clearly faster than the airborne move before it is a new jump without ground contact.
 */
public class AirJumpCheck extends Check {

    /** dy of the player's previous move, kept only while that move was airborne. */
    private final Map<UUID, Double> lastAirDeltaY = new ConcurrentHashMap<>();

    public AirJumpCheck(SentinelAI plugin) {
        super(plugin, "AirJump", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);

        // The listener has already stored this move's dy and ground state in the profile.
        double dy = p.getLastDeltaY();
        if (p.isOnGround() || FlyCheck.isAirJumpExempt(player) || FlyCheck.isNearExemptBlock(event.getTo())) {
            lastAirDeltaY.remove(uuid);
            return;
        }
        Double prev = lastAirDeltaY.put(uuid, dy);
        if (prev == null) return; // first airborne move: a normal jump or a step off an edge
        if (p.isInGrace()) return;
        // Knockback gives an upward push mid-air.
        if (System.currentTimeMillis() - p.getLastKbTime() < 500) return;

        double gain = dy - prev;
        double minGain = cfgDouble("min-jump-gain", 0.2);
        // A jump starts at 0.42; anything rising this much faster than the last air move is one.
        if (gain > minGain && dy > 0.1) {
            // Example: falling at -0.08 then rising at 0.42 gives a gain of 0.5 and confidence 1.0.
            double conf = Math.min(1.0, 0.5 + (gain - minGain) / 0.3 * 0.5);
            flagAndPrevent(player, String.format("AirJump[dy=%.2f,prev=%.2f]", dy, prev), conf, true);
            plugin.getSetbackManager().setback(player, "AirJump");
            event.setCancelled(true);
            lastAirDeltaY.remove(uuid);
        }
    }
}
