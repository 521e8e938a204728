/*
 * On every attack on a living entity, records the hit and the current yaw and pitch in the
 * profile, then runs three independent tests in order: facing angle, yaw variance and rapid target
 * switching. The angle and switching tests flag, call the prevention engine and cancel the hit;
 * the variance test only flags. Cancelling in one test does not stop the later ones.
 * lastSwitchTime keeps, per attacker, when the target last changed, and cleanupPlayer removes it.
 */
package dev.sentinel.checks.combat;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Detects KillAura via:
 * 1. Attack angle (player yaw vs entity position)
 * 2. Rotation variance (smooth vs snappy aim)
 * 3. Multi-target (switching between entities faster than the configured interval)
 */
public class KillAuraCheck extends Check {

    /**
     * Milliseconds at the attacker's last change of target.
     */
    private final Map<UUID, Long> lastSwitchTime = new ConcurrentHashMap<>();

    public KillAuraCheck(SentinelAI plugin) {
        super(plugin, "KillAura", CheckCategory.COMBAT);
    }

    public void onAttack(EntityDamageByEntityEvent event, Player attacker) {
        if (!isEnabled()) return;
        Entity victim = event.getEntity();
        if (!(victim instanceof LivingEntity)) return;

        PlayerProfile profile = plugin.getProfileManager().getProfile(attacker);
        if (profile.isInGrace()) return;

        profile.recordHit();
        // Recorded before subRotation, so the variance it reads already includes this attack's
        // yaw.
        profile.recordRotation(attacker.getLocation().getYaw(), attacker.getLocation().getPitch());

        subAngle(attacker, victim, profile, event);
        subRotation(attacker, profile);
        subMultiAura(attacker, victim, profile, event);
    }

    private void subAngle(Player attacker, Entity victim, PlayerProfile profile, EntityDamageByEntityEvent event) {
        double angle = angleTo(attacker, victim);
        double maxAngle = cfgDouble("max-angle", 92.0);

        if (angle > maxAngle) {
            // Example: maximum 92 and angle 107 gives 15 / 30 = 0.5; 122 degrees or more gives
            // 1.0.
            double conf = Math.min(1.0, (angle - maxAngle) / 30.0);
            flagAndPrevent(attacker, String.format("Angle[%.1f°]", angle), conf, true);
            event.setCancelled(true);
        }
    }

    private void subRotation(Player attacker, PlayerProfile profile) {
        double variance = profile.getYawVariance();
        double minVariance = cfgDouble("min-yaw-variance", 2.5);

        if (variance == Double.MAX_VALUE) return; // no variance value available

        if (variance < minVariance) {
            // Example: minimum 2.5 and variance 1.0 gives 0.6.
            double conf = 1.0 - (variance / minVariance);
            flag(attacker, String.format("Rotation[var=%.3f]", variance), conf);
        }
    }

    private void subMultiAura(Player attacker, Entity victim, PlayerProfile profile, EntityDamageByEntityEvent event) {
        UUID uuid = attacker.getUniqueId();
        UUID prevTarget = profile.getLastTargetUUID();
        long now = System.currentTimeMillis();

        // Only a change of target counts; the first hit and repeat hits on the same target just
        // update the stored target.
        if (prevTarget != null && !prevTarget.equals(victim.getUniqueId())) {
            // On an attacker's first switch no time is stored, so elapsed is 0 and the switch
            // counts as fast.
            long elapsed = now - lastSwitchTime.getOrDefault(uuid, now);
            int switchMs = cfgInt("multi-aura-switch-ms", 100);

            // Fast switches raise the counter and slow ones lower it by one, never below zero; at
            // defaults, three switches in a row each under 100 ms flag and reset it.
            if (elapsed < switchMs) {
                int hits = profile.getMultiTargetHits() + 1;
                profile.setMultiTargetHits(hits);

                if (hits >= cfgInt("multi-aura-hits", 3)) {
                    flagAndPrevent(attacker, String.format("MultiAura[%dms]", elapsed), 0.88, true);
                    event.setCancelled(true);
                    profile.setMultiTargetHits(0);
                }
            } else {
                profile.setMultiTargetHits(Math.max(0, profile.getMultiTargetHits() - 1));
            }

            // Stored only on switches, so elapsed is the time between consecutive target changes,
            // not between hits.
            lastSwitchTime.put(uuid, now);
        }

        profile.setLastTargetUUID(victim.getUniqueId());
    }

    /**
     * Same horizontal angle as in AimAssistCheck: 0 to 180 degrees from yaw alone, with a target
     * at the same x and z counting as 0.
     */
    private double angleTo(Player p, Entity e) {
        double yaw = Math.toRadians(p.getLocation().getYaw());
        double facingX = -Math.sin(yaw);
        double facingZ =  Math.cos(yaw);
        double dx = e.getLocation().getX() - p.getLocation().getX();
        double dz = e.getLocation().getZ() - p.getLocation().getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len == 0) return 0;
        double dot = Math.max(-1.0, Math.min(1.0, (facingX * dx + facingZ * dz) / len));
        return Math.toDegrees(Math.acos(dot));
    }

    public void cleanupPlayer(UUID uuid) {
        lastSwitchTime.remove(uuid);
    }
}
