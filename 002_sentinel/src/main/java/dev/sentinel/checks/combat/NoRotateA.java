package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Two hits in a row on different targets with the reported yaw and pitch unchanged (within
 * max-aim-change) between them. One unmoved crosshair ray can land on both only if both hitboxes
 * lay across it, so the horizontal directions to the two targets, less the angle each hitbox
 * covers, may differ by at most min-spread (room for ping).
 */
public class NoRotateA extends Check {

    public NoRotateA(Sentinel plugin) {
        super(plugin, "norotate-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        Entity target = e.getEntity();
        Location eye = p.getEyeLocation(), t = target.getLocation();
        double dx = t.getX() - eye.getX(), dz = t.getZ() - eye.getZ(), dist = Math.hypot(dx, dz);
        double half = target.getWidth() / 2 * Math.sqrt(2);
        float direction = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float covers = dist <= half ? 180f : (float) Math.toDegrees(Math.atan(half / dist));

        // {yaw, pitch, target entity id (its int bits), direction to target, angle its hitbox covers}
        PlayerData d = data(p);
        float[] prev = d.noRotateSamples.pollLast();
        d.noRotateSamples.clear();
        d.noRotateSamples.addLast(new float[]{eye.getYaw(), eye.getPitch(), Float.intBitsToFloat(target.getEntityId()),
                direction, covers});
        if (prev == null || Float.floatToRawIntBits(prev[2]) == target.getEntityId()) return;
        double still = cfgD("max-aim-change", 0.01);
        if (Math.abs(eye.getYaw() - prev[0]) > still || Math.abs(eye.getPitch() - prev[1]) > still) return;
        float spread = Math.abs(((direction - prev[3]) % 360 + 540) % 360 - 180) - covers - prev[4];
        if (spread <= cfgD("min-spread", 20.0)) return;
        flag(p, String.format("hit two targets %.0f° apart without the aim moving", spread + covers + prev[4]), 1.0);
    }
}
