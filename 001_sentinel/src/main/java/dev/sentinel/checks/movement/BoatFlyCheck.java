package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * BoatFly: a boat that stays up in the air, level or rising, instead of falling. Boats only:
 * minecarts climb rails and mounts jump legitimately. MovementListener makes no bypass test for
 * vehicle moves, so this check tests the rider itself.
 */
public class BoatFlyCheck extends Check {

    public BoatFlyCheck(SentinelAI plugin) {
        super(plugin, "BoatFly", CheckCategory.MOVEMENT);
    }

    public void onVehicleMove(VehicleMoveEvent event) {
        if (!isEnabled()) return;
        Vehicle vehicle = event.getVehicle();
        if (!(vehicle instanceof Boat)) return;
        Player rider = null;
        for (Entity e : vehicle.getPassengers()) {
            if (e instanceof Player pl) { rider = pl; break; }
        }
        if (rider == null || rider.hasPermission("sentinelai.bypass")) return;
        if (rider.getGameMode() == GameMode.CREATIVE || rider.getGameMode() == GameMode.SPECTATOR) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(rider);
        if (p.isInGrace()) return;

        Location to = event.getTo();
        double dy = to.getY() - event.getFrom().getY();
        Material below = to.clone().subtract(0, 0.1, 0).getBlock().getType();
        boolean airborne = !below.isSolid() && !SpeedCheck.LIQUID.contains(below)
                && !SpeedCheck.LIQUID.contains(to.getBlock().getType());
        // A boat off a ledge falls from its first move on; holding height or climbing in open
        // air is counted.
        if (!airborne || dy < -0.01) { p.setVehicleTicks(0); return; }

        int ticks = p.getVehicleTicks() + 1;
        p.setVehicleTicks(ticks);
        int limit = cfgInt("max-air-ticks", 10);
        if (ticks >= limit) {
            // 0.5 at the limit, 1.0 ten moves later.
            double conf = Math.min(1.0, 0.5 + (ticks - limit) / 20.0);
            flag(rider, String.format("BoatFly[dy=%.2f,ticks=%d]", dy, ticks), conf);
            p.setVehicleTicks(0);
        }
    }
}
