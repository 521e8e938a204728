package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Moves that start and end with the feet in water: water drag holds a sprint-swim near 0.2 blocks
 * a move (currents add about 0.07), so more than max-speed, plus per-depth-strider for each level
 * of Depth Strider on the boots, ticks moves in a row flags. Dolphin's Grace is not judged.
 */
public class WaterSpeedA extends Check {

    public WaterSpeedA(Sentinel plugin) {
        super(plugin, "waterspeed-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        ItemStack boots = p.getInventory().getBoots();
        int strider = boots == null ? 0 : boots.getEnchantmentLevel(Enchantment.DEPTH_STRIDER);
        double speed = Motion.horizontal(from, to), limit = cfgD("max-speed", 0.3) + strider * cfgD("per-depth-strider", 0.1);
        if (!inWater(from) || !inWater(to) || speed <= limit || p.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)
                || movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))) {
            d.waterSpeedTicks = 0;
            return;
        }
        if (++d.waterSpeedTicks < cfgI("ticks", 8)) return;
        d.waterSpeedTicks = 0;
        flag(p, String.format("swam %.3f a move (limit %.3f)", speed, limit), 1.0);
        correctMovement(p, from);
    }

    private static boolean inWater(Location l) {
        Material m = l.getBlock().getType();
        return m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }
}
