/*
 * Flags a hit player whose horizontal velocity, read one tick after the damage, stays below
 * min-kb-velocity, unless the player is in a vehicle or swimming.
 */
package dev.sentinel.checks.combat;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * Anti-Knockback: if a player is hit but doesn't receive any velocity
 * after a tick delay, they're likely blocking knockback.
 */
public class AntiKBCheck extends Check {

    public AntiKBCheck(SentinelAI plugin) {
        super(plugin, "AntiKB", CheckCategory.COMBAT);
    }

    public void onDamage(EntityDamageByEntityEvent event, Player victim) {
        if (!isEnabled()) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(victim);
        if (p.isInGrace()) return;

        // Runs on the next server tick, so the velocity is read after the damage has been applied.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have left before the task runs.
            if (!victim.isOnline()) return;

            Vector vel = victim.getVelocity();
            double horiz = Math.sqrt(vel.getX() * vel.getX() + vel.getZ() * vel.getZ());

            double minKB = cfgDouble("min-kb-velocity", 0.08);

            if (horiz < minKB && !victim.isInsideVehicle() && !victim.isSwimming()) {
                // Example: minimum 0.08 and horizontal speed 0.02 gives 0.75; no movement at all
                // gives 1.0.
                double conf = Math.min(1.0, (minKB - horiz) / minKB);
                flag(victim, String.format("AntiKB[horiz=%.3f]", horiz), conf);
            }
        });
    }
}
