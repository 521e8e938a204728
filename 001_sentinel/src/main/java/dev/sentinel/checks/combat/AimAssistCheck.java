/*
 * Scores how closely each attacker faces the target on every hit on a living entity, keeping the
 * last 20 scores per attacker UUID in aimScores. Once at least 10 scores are held, an average
 * above min-avg-angle flags the attacker, so a single well-aimed hit never flags. cleanup drops an
 * attacker's window.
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
 * Aim assist: detects constant directional attraction toward the target.
 * Unlike KillAura, this operates over a sustained window.
 */
public class AimAssistCheck extends Check {

    /**
     * Per attacker, a rolling window of aim scores, oldest first, holding at most 20.
     */
    private final Map<UUID, Deque<Double>> aimScores = new ConcurrentHashMap<>();

    public AimAssistCheck(SentinelAI plugin) {
        super(plugin, "AimAssist", CheckCategory.COMBAT);
    }

    public void onAttack(EntityDamageByEntityEvent event, Player attacker) {
        if (!isEnabled()) return;

        Entity victim = event.getEntity();
        if (!(victim instanceof LivingEntity)) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(attacker);
        if (p.isInGrace()) return;

        double angle = angleTo(attacker, victim);
        // Example: an angle of 4.5 degrees gives 1.0 - 0.05 = 0.95, the default cutoff.
        double aimScore = 1.0 - (angle / 90.0);  // 1 = facing the target, 0 = perpendicular, -1 = behind

        Deque<Double> scores = aimScores.computeIfAbsent(attacker.getUniqueId(), k -> new ArrayDeque<>(20));
        // Drops the oldest score before adding, so the window never exceeds 20.
        if (scores.size() >= 20) scores.pollFirst();
        scores.addLast(aimScore);

        if (scores.size() < 10) return;

        double avg = scores.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double minAngle = cfgDouble("min-avg-angle", 0.95);

        if (avg > minAngle) {
            // Example: min 0.95 and average 0.97 gives 0.02 / 0.04 = 0.5; any average from 0.99 up
            // gives 1.0.
            double conf = Math.min(1.0, (avg - minAngle) / 0.04);
            flag(attacker, String.format("AimAssist[avg=%.3f]", avg), conf);
        }
    }

    public void cleanup(UUID uuid) { aimScores.remove(uuid); }

    /**
     * Uses yaw only, so the angle is horizontal, from 0 to 180 degrees; a target at the same x and
     * z counts as straight ahead.
     */
    private double angleTo(Player p, Entity e) {
        double yaw = Math.toRadians(p.getLocation().getYaw());
        double fx = -Math.sin(yaw); double fz = Math.cos(yaw);
        double dx = e.getLocation().getX() - p.getLocation().getX();
        double dz = e.getLocation().getZ() - p.getLocation().getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len == 0) return 0;
        // Clamping keeps rounding error from pushing the value outside acos's domain, which would
        // return NaN.
        double dot = Math.max(-1.0, Math.min(1.0, (fx * dx + fz * dz) / len));
        return Math.toDegrees(Math.acos(dot));
    }
}
