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
 * Below the world's minimum height nothing holds a player up, so after a move that ended there,
 * any rise of more than min-rise flags. Teleports (which reset wasInVoid) and the usual movement
 * exemptions explain it; void damage is no knockback, so recent damage is not.
 */
public class AntiVoidA extends Check {

    public AntiVoidA(Sentinel plugin) {
        super(plugin, "antivoid-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null || to.getWorld() == null) return;
        PlayerData d = data(p);
        int floor = to.getWorld().getMinHeight();
        boolean wasInVoid = d.wasInVoid;
        d.wasInVoid = to.getY() < floor;
        if (!wasInVoid || from.getY() >= floor || movementGloballyExempt(p) || d.isMovementExempt(p)
                || p.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        double rise = to.getY() - from.getY();
        if (rise <= cfgD("min-rise", 0.01)) return;
        flag(p, String.format("rose %.2f at y %.1f, under the world floor (%d)", rise, from.getY(), floor), 1.0);
    }
}
