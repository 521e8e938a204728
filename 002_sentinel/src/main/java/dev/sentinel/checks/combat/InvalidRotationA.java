package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * A reported look angle no client can produce: a pitch beyond straight up or down (±90°, with
 * max-pitch as the bound) or a yaw or pitch that is not a finite number.
 */
public class InvalidRotationA extends Check {

    public InvalidRotationA(Sentinel plugin) {
        super(plugin, "invalidrotation-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Location to = e.getTo();
        Player p = e.getPlayer();
        if (to == null) return;
        float yaw = to.getYaw(), pitch = to.getPitch();
        if (Float.isFinite(yaw) && Float.isFinite(pitch) && Math.abs(pitch) <= cfgD("max-pitch", 90.001)) return;
        if (globallyExempt(p)) return;
        flag(p, "impossible rotation yaw=" + yaw + " pitch=" + pitch, 1.0);
    }
}
