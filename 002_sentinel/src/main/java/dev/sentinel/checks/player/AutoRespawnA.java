package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.GameRule;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Death to respawn under min-delay-ms. The death screen only enables its respawn button 20 ticks
 * (1 s) after it shows, and the round trip can only add to that. Worlds with doImmediateRespawn
 * skip the screen and are not judged.
 */
public class AutoRespawnA extends Check {

    public AutoRespawnA(Sentinel plugin) {
        super(plugin, "autorespawn-a");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        data(e.getEntity()).lastDeathMs = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        long died = d.lastDeathMs;
        d.lastDeathMs = 0;
        if (died == 0 || globallyExempt(p) || Boolean.TRUE.equals(p.getWorld().getGameRuleValue(GameRule.DO_IMMEDIATE_RESPAWN))) return;
        long delay = System.currentTimeMillis() - died;
        if (delay >= cfgI("min-delay-ms", 900)) return;
        flag(p, "respawned " + delay + " ms after dying", 1.0);
    }
}
