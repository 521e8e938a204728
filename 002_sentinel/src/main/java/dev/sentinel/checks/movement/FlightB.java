package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Time in the air as the server sees it (no block within 0.55 under the footprint, whatever the
 * client claims about ground) inside a band of heights: air-ticks such moves with the band no
 * wider than max-band (a jump spans 1.25) flag. A fall widens the band and starts it over, so
 * only hovering, or hovering hidden behind false ground claims, is caught.
 */
public class FlightB extends Check {

    public FlightB(Sentinel plugin) {
        super(plugin, "flight-b");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double y = to.getY();
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1500))
                || p.hasPotionEffect(PotionEffectType.LEVITATION) || p.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || Motion.explained(from) || Motion.explained(to) || Motion.supported(to) || Motion.entityUnder(p)) {
            d.fbAirTicks = 0;
            d.fbGroundSpoofStreak = 0;
            return;
        }
        if (d.fbAirTicks == 0 || Math.max(d.fbBandMaxY, y) - Math.min(d.fbBandMinY, y) > cfgD("max-band", 1.5)) {
            d.fbAirTicks = 0;
            d.fbGroundSpoofStreak = 0;
            d.fbBandMinY = d.fbBandMaxY = y;
        }
        d.fbAirTicks++;
        d.fbBandMinY = Math.min(d.fbBandMinY, y);
        d.fbBandMaxY = Math.max(d.fbBandMaxY, y);
        if (p.isOnGround()) d.fbGroundSpoofStreak++;
        if (d.fbAirTicks < cfgI("air-ticks", 40)) return;
        flag(p, String.format("%d moves in the air within %.2f blocks of height%s", d.fbAirTicks,
                d.fbBandMaxY - d.fbBandMinY, d.fbGroundSpoofStreak > 0
                        ? ", claiming ground " + d.fbGroundSpoofStreak + " times" : ""), 1.0);
        d.fbAirTicks = 0;
        correctMovement(p, from);
    }
}
