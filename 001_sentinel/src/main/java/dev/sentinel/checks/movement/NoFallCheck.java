/*
 * Catches players who fall far enough to take fall damage but have that damage cancelled. Move
 * events add up each player's downward distance, and standing on the ground resets it. A later
 * FALL damage event reads the total and flags the player if it reached the threshold while the
 * event was cancelled. The total is then cleared.
 */
package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class NoFallCheck extends Check {

    /**
     * Downward blocks moved per player UUID since the last reset; a ConcurrentHashMap keeps this
     * safe across event threads.
     */
    private final Map<UUID, Double> fallDistance = new ConcurrentHashMap<>();

    public NoFallCheck(SentinelAI plugin) {
        super(plugin, "NoFall", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player p = event.getPlayer();
        if (isExempt(p)) return;

        double dy = event.getTo().getY() - event.getFrom().getY();

        // Accumulate fall distance
        if (dy < 0) {
            // Adds the drop size, e.g. moves of dy -1.5 then -2.5 sum to 4.0, which meets the
            // default 4.0 threshold.
            fallDistance.merge(p.getUniqueId(), -dy, Double::sum);
        } else if (p.isOnGround()) {
            // Rising while airborne leaves the total untouched, so a bounce mid-fall doesn't erase
            // it.
            fallDistance.put(p.getUniqueId(), 0.0);
        }
    }

    public void onDamage(EntityDamageEvent event, Player player) {
        if (!isEnabled()) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;

        // A player with no entry reads 0.0 and cannot be flagged.
        double recorded = fallDistance.getOrDefault(player.getUniqueId(), 0.0);
        double minFall  = cfgDouble("min-fall-blocks", 4.0);

        // Player took no damage despite falling significantly — NoFall
        if (recorded >= minFall && event.isCancelled()) {
            PlayerProfile pr = plugin.getProfileManager().getProfile(player);
            if (!pr.isInGrace()) {
                flag(player, String.format("NoFall[%.1fb]", recorded), 0.92);
            }
        }

        // Cleared after every FALL event whether or not it flagged, so the next fall counts from
        // zero.
        fallDistance.put(player.getUniqueId(), 0.0);
    }

    public void resetPlayer(UUID uuid) { fallDistance.remove(uuid); }

    /**
     * Exempt players' moves neither add to nor reset the total.
     */
    private boolean isExempt(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isFlying()
                || p.isGliding()
                || p.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }
}
