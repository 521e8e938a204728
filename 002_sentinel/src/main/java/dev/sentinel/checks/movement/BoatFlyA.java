package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.vehicle.VehicleMoveEvent;

/**
 * A boat or minecart with a player aboard, with nothing but air under its footprint (water, rails
 * and anything else count as support), that falls less than min-fall in a move: ticks such moves
 * in a row flag. An unsupported boat or cart falls at least 0.04 on its first tick.
 */
public class BoatFlyA extends Check {

    public BoatFlyA(Sentinel plugin) {
        super(plugin, "boatfly-a");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onVehicleMove(VehicleMoveEvent e) {
        Vehicle v = e.getVehicle();
        if (!(v instanceof Boat) && !(v instanceof Minecart)) return;
        Player p = null;
        for (Entity en : v.getPassengers()) if (en instanceof Player pl) p = pl;
        if (p == null) return;
        PlayerData d = data(p);
        Location from = e.getFrom(), to = e.getTo();
        if (movementGloballyExempt(p) || p.getGameMode() == GameMode.SPECTATOR || p.getAllowFlight()
                || d.recentVelocity(cfgI("velocity-grace-ms", 1000)) || supported(v, to)
                || from.getY() - to.getY() >= cfgD("min-fall", 0.03)) {
            d.boatFlyTicks = 0;
            return;
        }
        if (++d.boatFlyTicks < cfgI("ticks", 10)) return;
        d.boatFlyTicks = 0;
        flag(p, String.format("%s held at y %.2f with nothing under it", v.getType(), to.getY()), 1.0);
    }

    private static boolean supported(Vehicle v, Location l) {
        double half = v.getWidth() / 2;
        for (double dx = -half; dx <= half; dx += half)
            for (double dz = -half; dz <= half; dz += half)
                for (double dy : new double[]{0.1, -0.3, -0.7}) {
                    if (!l.clone().add(dx, dy, dz).getBlock().getType().isAir()) return true;
                }
        return false;
    }
}
