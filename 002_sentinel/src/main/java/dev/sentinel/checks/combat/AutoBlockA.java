package dev.sentinel.checks.combat;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;

/**
 * Melee hits while the server has the attacker's shield raised. The client drops attack clicks while
 * it uses an item, and the release reaches the server before a following attack, so a hit from
 * behind a raised shield means the shield was never lowered.
 */
public class AutoBlockA extends Check {

    public AutoBlockA(Sentinel plugin) {
        super(plugin, "autoblock-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p) || e.getCause() != DamageCause.ENTITY_ATTACK || globallyExempt(p)) return;
        PlayerData d = data(p);
        if (!p.isBlocking()) {
            d.autoBlockBuffer = Math.max(0, d.autoBlockBuffer - cfgD("buffer-decay", 0.5));
            return;
        }
        if (++d.autoBlockBuffer < cfgD("buffer", 2)) return;
        d.autoBlockBuffer = 0;
        flag(p, "hit " + e.getEntity().getType() + " with a shield raised", 1.0);
        if (shouldCancel()) e.setCancelled(true);
    }
}
