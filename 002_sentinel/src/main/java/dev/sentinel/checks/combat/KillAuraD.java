package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.util.BoundingBox;

/**
 * The ray from the eye along the look direction against the target's hitbox, grown by expand plus
 * a ping allowance (ping / 250 blocks, at most 0.6) for where the target really was on the
 * attacker's screen. A hit whose ray misses that box strikes the buffer.
 */
public class KillAuraD extends Check {

    public KillAuraD(Sentinel plugin) {
        super(plugin, "killaura-d");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        Location eye = p.getEyeLocation();
        BoundingBox box = e.getEntity().getBoundingBox().expand(cfgD("expand", 0.3) + Math.min(0.6, p.getPing() / 250.0));
        PlayerData d = data(p);
        if (box.rayTrace(eye.toVector(), eye.getDirection(), cfgD("max-distance", 6.0)) != null) {
            d.raytraceBuffer = Math.max(0, d.raytraceBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.raytraceBuffer < cfgD("buffer", 3)) return;
        d.raytraceBuffer = 0;
        flag(p, "hit " + e.getEntity().getType() + " without the look ray touching its hitbox", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
