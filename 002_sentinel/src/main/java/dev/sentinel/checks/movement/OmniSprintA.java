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
 * Sprinting ground moves (at least min-step) heading more than max-angle away from where the
 * player faces. Sprint needs forward input, so vanilla heads at most 45° off (forward plus strafe),
 * a little more for a tick or two after a sharp turn; ticks such moves in a row flag.
 */
public class OmniSprintA extends Check {

    public OmniSprintA(Sentinel plugin) {
        super(plugin, "omnisprint-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ(), h = Math.hypot(dx, dz);
        double yaw = Math.toRadians(to.getYaw());
        double angle = h == 0 ? 0 : Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / h))));
        if (!p.isSprinting() || !p.isOnGround() || h < cfgD("min-step", 0.15) || angle <= cfgD("max-angle", 100)
                || movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || Motion.boosted(from)) {
            d.omniSprintTicks = 0;
            return;
        }
        if (++d.omniSprintTicks < cfgI("ticks", 8)) return;
        d.omniSprintTicks = 0;
        flag(p, String.format("sprinting %.0f° away from the facing", angle), 1.0);
    }
}
