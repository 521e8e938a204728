package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;

/**
 * Every melee attack comes with an arm swing: before it from older clients, right after it from
 * current ones. A hit with no swing in the swing-window-ms before it stays open (noSwingLastJudged)
 * until the next hit; if no swing arrived in between, that hit had none and strikes the buffer.
 */
public class NoSwingA extends Check {

    public NoSwingA(Sentinel plugin) {
        super(plugin, "noswing-a");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerAnimationEvent e) {
        if (e.getAnimationType() == PlayerAnimationType.ARM_SWING) data(e.getPlayer()).lastSwingMs = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        PlayerData d = data(p);
        long now = System.currentTimeMillis(), open = d.noSwingLastJudged;
        d.noSwingLastJudged = now - d.lastSwingMs <= cfgI("swing-window-ms", 400) ? 0 : now;
        if (open == 0 || d.lastSwingMs >= open) {
            d.noSwingBuffer = Math.max(0, d.noSwingBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.noSwingBuffer < cfgD("buffer", 3)) return;
        d.noSwingBuffer = 0;
        String last = d.lastSwingMs == 0 ? "never" : (now - d.lastSwingMs) + " ms ago";
        flag(p, "hit with no arm swing (last swing " + last + ")", 1.0);
    }
}
