package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Glide moves longer than max-speed blocks (3D). A glide tops out near 3.9 blocks a move in a
 * straight dive, and a firework pulls towards 1.5-2 a move, so the default 4.2 is generous;
 * ticks such moves in a row flag.
 */
public class ElytraSpeedA extends Check {

    public ElytraSpeedA(Sentinel plugin) {
        super(plugin, "elytraspeed-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double moved = from.distance(to), limit = cfgD("max-speed", 4.2);
        if (!p.isGliding() || movementGloballyExempt(p) || Motion.glideExempt(p, d)
                || d.recentVelocity(cfgI("velocity-grace-ms", 1000)) || moved <= limit) {
            d.elytraSpeedTicks = 0;
            return;
        }
        if (++d.elytraSpeedTicks < cfgI("ticks", 3)) return;
        d.elytraSpeedTicks = 0;
        flag(p, String.format("glided %.2f blocks in one move (ceiling %.2f)", moved, limit), 1.0);
        correctMovement(p, from);
    }
}
