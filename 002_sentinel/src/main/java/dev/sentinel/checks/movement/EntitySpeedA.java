package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * A horse-like mount ridden by a player, moving on the ground: it covers at most about 2.2 times
 * its own movement-speed attribute a tick at full gallop (0.3375 gives the top 14.6 blocks/s), so
 * more than ratio times the attribute, streak moves in a row, flags. Jumps are not judged.
 */
public class EntitySpeedA extends Check {

    public EntitySpeedA(Sentinel plugin) {
        super(plugin, "entityspeed-a");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onVehicleMove(VehicleMoveEvent e) {
        if (!(e.getVehicle() instanceof AbstractHorse horse)) return;
        Player p = null;
        for (Entity en : horse.getPassengers()) if (en instanceof Player pl) p = pl;
        AttributeInstance speed = horse.getAttribute(Attribute.MOVEMENT_SPEED);
        if (p == null || speed == null) return;
        PlayerData d = data(p);
        Location from = e.getFrom(), to = e.getTo();
        double moved = Motion.horizontal(from, to), limit = speed.getValue() * cfgD("ratio", 2.75);
        if (movementGloballyExempt(p) || !horse.isOnGround() || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || Motion.boosted(to) || moved <= limit) {
            d.entitySpeedStreak = 0;
            return;
        }
        if (++d.entitySpeedStreak < cfgI("streak", 5)) return;
        d.entitySpeedStreak = 0;
        flag(p, String.format("%s moved %.3f a tick where its speed %.4f allows %.3f", horse.getType(), moved,
                speed.getValue(), limit), 1.0);
    }
}
