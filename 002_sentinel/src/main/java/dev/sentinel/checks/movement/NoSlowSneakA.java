package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Ground moves while sneaking, grace-ms after the sneak began (sprint momentum is gone by then):
 * vanilla sneaks at about 0.066 a move, so two moves in a row above max-speed (scaled by Speed and
 * by Swift Sneak, +50% a level) count; streak of them flag.
 */
public class NoSlowSneakA extends Check {

    public NoSlowSneakA(Sentinel plugin) {
        super(plugin, "noslowsneak-a");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        if (e.isSneaking()) data(e.getPlayer()).sneakStartMs = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double speed = Motion.horizontal(from, to), prev = d.sneakPrevSpeed;
        d.sneakPrevSpeed = speed;
        ItemStack legs = p.getInventory().getLeggings();
        int swift = legs == null ? 0 : legs.getEnchantmentLevel(Enchantment.SWIFT_SNEAK);
        double limit = cfgD("max-speed", 0.1) * Motion.speedFactor(p) * (1 + 0.5 * swift);
        if (!p.isSneaking() || System.currentTimeMillis() - d.sneakStartMs < cfgI("grace-ms", 300)
                || movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || !p.isOnGround() || !Motion.standing(from) || Motion.boosted(from) || speed <= limit || prev <= limit) {
            d.sneakSpeedStreak = 0;
            return;
        }
        if (++d.sneakSpeedStreak < cfgI("streak", 5)) return;
        d.sneakSpeedStreak = 0;
        flag(p, String.format("moved %.3f a tick while sneaking (limit %.3f)", speed, limit), 1.0);
        correctMovement(p, from);
    }
}
