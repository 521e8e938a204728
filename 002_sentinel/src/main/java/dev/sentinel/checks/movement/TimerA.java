package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Move events counted per window of at least one second. A client sends at most one move a tick,
 * so a rate above the server's TPS (at most 20) times max-rate-ratio is a strike; a clean window
 * takes one back. strikes strikes flag (one late burst after a network stall is a single strike).
 */
public class TimerA extends Check {

    public TimerA(Sentinel plugin) {
        super(plugin, "timer-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExemptIgnoringFlight(p)) return;
        long now = System.currentTimeMillis(), elapsed = now - d.moveSecondStart;
        d.moveEventsThisSecond++;
        if (elapsed < 1000) return;

        double rate = d.moveEventsThisSecond * 1000.0 / elapsed;
        double limit = Math.min(20.0, plugin.ticks().tps()) * cfgD("max-rate-ratio", 1.4);
        d.moveEventsThisSecond = 0;
        d.moveSecondStart = now;
        if (rate <= limit) {
            d.timerStrikes = Math.max(0, d.timerStrikes - 1);
            return;
        }
        if (++d.timerStrikes < cfgI("strikes", 3)) return;
        d.timerStrikes = 0;
        flag(p, String.format("%.1f moves a second where %.1f is the most", rate, limit), 1.0);
    }
}
