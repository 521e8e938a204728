package dev.sentinel.checks.combat;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

/**
 * Detects players absorbing/reducing knockback by comparing
 * actual position change after being hit vs expected KB vector.
 */
public class VelocityCheck extends Check {

    public VelocityCheck(SentinelAI plugin) {
        super(plugin, "Velocity", CheckCategory.COMBAT);
    }

    public void onDamage(EntityDamageByEntityEvent event, Player victim) {
        if (!isEnabled()) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(victim);
        if (p.isInGrace()) return;

        // Knockback is applied after the damage event, so the velocity is read on the next tick and
        // stored as the expected knockback for the next move in the window below.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Vector vel = victim.getVelocity();
            p.setReceivedKbX(vel.getX());
            p.setReceivedKbZ(vel.getZ());
            p.setLastKbTime(System.currentTimeMillis());
        });
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        long kbTime = p.getLastKbTime();
        if (kbTime == 0) return;

        long elapsed = System.currentTimeMillis() - kbTime;

        // Check within the 40-250ms window after the hit
        if (elapsed > 250 || elapsed < 40) {
            return;
        }

        double expectedX = Math.abs(p.getReceivedKbX());
        double expectedZ = Math.abs(p.getReceivedKbZ());

        // Hits with almost no horizontal knockback are skipped. The sample is kept and is retried
        // on later moves until the window ends.
        if (expectedX < 0.05 && expectedZ < 0.05) return;

        double actualX = Math.abs(event.getTo().getX() - event.getFrom().getX());
        double actualZ = Math.abs(event.getTo().getZ() - event.getFrom().getZ());

        // Ping compensation
        double pingBuf = p.getPingLeniency() * 0.1;

        double minTakenRatio = cfgDouble("min-taken-ratio", 0.35) - pingBuf;

        // An axis with zero expected knockback counts as fully taken. Example: expected X 0.4 and
        // Z 0, actual X 0.1, gives (0.25 + 1.0) / 2 = 0.625.
        double ratioX = expectedX > 0 ? actualX / expectedX : 1.0;
        double ratioZ = expectedZ > 0 ? actualZ / expectedZ : 1.0;
        double ratio = (ratioX + ratioZ) / 2.0;

        if (ratio < minTakenRatio) {
            // Example: a ratio of 0.14 against 0.35 gives confidence 0.6.
            double conf = Math.min(1.0, (minTakenRatio - ratio) / minTakenRatio);
            flag(player, String.format("Velocity[took=%.0f%%]", ratio * 100), conf);
        }

        // The first move inside the window uses up the sample, whether it flagged or not. The hit's
        // time stays, as the movement checks' knockback exemptions read it.
        p.setReceivedKbX(0);
        p.setReceivedKbZ(0);
    }
}
