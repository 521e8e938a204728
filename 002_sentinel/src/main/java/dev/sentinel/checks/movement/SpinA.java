package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Yaw turning at least min-turn degrees a move, every move the same way (the turn is wrapped into
 * ±180, so raw client yaw and wrapped yaw read alike): moves such moves in a row flag. With the
 * defaults that is over three full turns a second, held for a second; a flick lasts a move or two.
 * spinStreak counts up for one direction and down for the other.
 */
public class SpinA extends Check {

    public SpinA(Sentinel plugin) {
        super(plugin, "spin-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double turn = to.getYaw() - from.getYaw();
        turn -= 360 * Math.floor((turn + 180) / 360);
        double min = cfgD("min-turn", 60);
        if (Math.abs(turn) < min || globallyExempt(p) || p.isDead()) {
            d.spinStreak = 0;
            return;
        }
        d.spinStreak = turn > 0 ? Math.max(0, d.spinStreak) + 1 : Math.min(0, d.spinStreak) - 1;
        if (Math.abs(d.spinStreak) < cfgI("moves", 20)) return;
        d.spinStreak = 0;
        flag(p, String.format("turned %.0f° a move for %d moves running", Math.abs(turn), cfgI("moves", 20)), 1.0);
    }
}
