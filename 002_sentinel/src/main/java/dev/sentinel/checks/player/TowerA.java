package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Pillaring: a block placed straight under the feet, one higher than the last such block. A jump
 * lands on the new block about 8 ticks after take-off, so a vanilla pillar rises at most about
 * 2.5 blocks a second; more than max-places such places within window-ms flags. Levitation and
 * the movement-exempt states (flight, creative, ...) are not judged.
 */
public class TowerA extends Check {

    public TowerA(Sentinel plugin) {
        super(plugin, "tower-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        Block b = e.getBlockPlaced();
        Location feet = p.getLocation();
        if (b.getX() != feet.getBlockX() || b.getZ() != feet.getBlockZ() || b.getY() != feet.getBlockY() - 1) return;
        PlayerData d = data(p);
        boolean chained = b.getY() == d.lastTowerY + 1;
        d.lastTowerY = b.getY();
        if (!chained) d.towerPlaces.clear();
        if (globallyExempt(p) || d.isMovementExempt(p) || p.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        long window = cfgI("window-ms", 2000);
        int count = rateWindowCount(d.towerPlaces, System.currentTimeMillis(), window);
        if (count <= cfgI("max-places", 6)) return;
        d.towerPlaces.clear();
        flag(p, count + " blocks pillared within " + window + " ms", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
