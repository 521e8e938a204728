package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffectType;

/**
 * A hit the server scores as critical (charged, falling, off the ground, not sprinting, climbing,
 * swimming, riding or blind) while the feet are less than max-height above the top of the solid
 * block under them. A real jump is still 0.1 blocks up on its last airborne tick; the tiny hops a
 * criticals cheat fakes stay below that. buffer such hits flag.
 */
public class CriticalsA extends Check {

    public CriticalsA(Sentinel plugin) {
        super(plugin, "criticals-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        boolean critical = !p.isOnGround() && p.getFallDistance() > 0 && p.getAttackCooldown() > 0.9f
                && !p.isSprinting() && !p.isClimbing() && !p.isInWater() && !p.isInsideVehicle()
                && !p.hasPotionEffect(PotionEffectType.BLINDNESS);
        if (!critical) return;
        Location feet = p.getLocation();
        double height = feet.getY() - feet.getBlockY();
        PlayerData d = data(p);
        if (height >= cfgD("max-height", 0.09) || !feet.getBlock().isPassable()
                || !feet.getBlock().getRelative(BlockFace.DOWN).getType().isSolid()) {
            d.critBuffer = Math.max(0, d.critBuffer - 1);
            return;
        }
        if (++d.critBuffer < cfgD("buffer", 3)) return;
        d.critBuffer = 0;
        flag(p, String.format("critical hit on %s %.4f blocks above the ground (fall %.3f)",
                e.getEntity().getType(), height, p.getFallDistance()), 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
