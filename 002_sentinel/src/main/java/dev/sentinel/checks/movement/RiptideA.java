/*
 * Flags a riptide trident launch by a player outside water, rain and bubble columns, reporting the
 * launch height and the block just below the feet.
 */
package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerRiptideEvent;

/** A riptide launch while in neither water (a bubble column counts) nor rain. */
public class RiptideA extends Check {

    public RiptideA(Sentinel plugin) {
        super(plugin, "riptide-a");
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRiptide(PlayerRiptideEvent e) {
        Player p = e.getPlayer();
        if (globallyExempt(p) || p.isInWaterOrRainOrBubbleColumn()) return;
        Location l = p.getLocation();
        // The block 0.1 below the feet is the one the launch started from: at y 64.0 it reads the
        // block spanning 63 to 64.
        flag(p, String.format("riptide launch at y %.1f on %s with no water or rain", l.getY(),
                l.clone().add(0, -0.1, 0).getBlock().getType()), 1.0);
    }
}
