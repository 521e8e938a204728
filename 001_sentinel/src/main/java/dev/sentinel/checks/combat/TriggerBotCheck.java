/*
 * Measures reaction time as the gap between onCrosshairEntity stamping a hover time in the profile
 * and the next attack on a living entity. The last 15 gaps are kept per attacker UUID, and once at
 * least 8 are held, an average below min-reaction-ms flags. Attacks made before any hover has been
 * recorded are skipped. cleanup drops an attacker's gaps.
 */
package dev.sentinel.checks.combat;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Detects TriggerBot: players attacking instantly the moment they aim at an entity
 * with inhuman consistency/speed.
 */
public class TriggerBotCheck extends Check {

    /**
     * Per attacker, reaction times in milliseconds, oldest first, holding at most 15.
     */
    private final Map<UUID, Deque<Long>> attackDelays = new ConcurrentHashMap<>();

    public TriggerBotCheck(SentinelAI plugin) {
        super(plugin, "TriggerBot", CheckCategory.COMBAT);
    }

    public void onAttack(EntityDamageByEntityEvent event, Player attacker) {
        if (!isEnabled()) return;

        Entity victim = event.getEntity();
        if (!(victim instanceof LivingEntity)) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(attacker);
        if (p.isInGrace()) return;

        long now = System.currentTimeMillis();
        long hoverTime = p.getLastHoverTime();
        // Zero means no hover has been recorded for this player yet.
        if (hoverTime == 0) return;

        // The hover stamp is not cleared by an attack, so later attacks without a new hover
        // measure ever longer gaps.
        long reactionTime = now - hoverTime;
        long minReaction = cfgInt("min-reaction-ms", 60);

        Deque<Long> delays = attackDelays.computeIfAbsent(attacker.getUniqueId(), k -> new ArrayDeque<>(15));
        // Drops the oldest gap before adding, so the window never exceeds 15.
        if (delays.size() >= 15) delays.pollFirst();
        delays.addLast(reactionTime);

        if (delays.size() < 8) return;

        // The average is cut to whole milliseconds.
        long avgDelay = (long) delays.stream().mapToLong(Long::longValue).average().orElse(200);

        if (avgDelay < minReaction) {
            // Example: minimum 60 and average 30 ms gives 0.5.
            double conf = 1.0 - ((double) avgDelay / minReaction);
            flag(attacker, String.format("TriggerBot[avg=%dms]", avgDelay), conf);
        }

        // Reached only once the window holds at least 8 gaps; earlier attacks return above without
        // this stamp.
        p.setLastHoverAttack(now);
    }

    /**
     * Records nothing while the check is disabled, so attacks then see no new hover time.
     */
    public void onCrosshairEntity(Player player) {
        if (!isEnabled()) return;
        plugin.getProfileManager().getProfile(player).setLastHoverTime(System.currentTimeMillis());
    }

    public void cleanup(UUID uuid) { attackDelays.remove(uuid); }
}
