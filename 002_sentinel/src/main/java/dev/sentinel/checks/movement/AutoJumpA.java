package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import java.util.Deque;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Each jump is kept as {air moves, |landing y - takeoff y|, takeoff y} (the height is NaN while in
 * flight). When the last samples jumps all climbed onto a step or ledge (at least min-step) with
 * the same air time and the same height, the jumps follow a fixed trigger, not the eye.
 */
public class AutoJumpA extends Check {

    public AutoJumpA(Sentinel plugin) {
        super(plugin, "autojump-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        Deque<double[]> s = d.autoJumpSamples;
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || Motion.explained(to)) {
            d.autoJumpWasGround = true;
            s.clear();
            return;
        }
        boolean ground = p.isOnGround(), wasGround = d.autoJumpWasGround;
        d.autoJumpWasGround = ground;
        double[] last = s.peekLast();
        boolean inFlight = last != null && Double.isNaN(last[1]);
        if (!ground) {
            if (inFlight) last[0]++;
            else if (wasGround && to.getY() - from.getY() > 0.2) s.addLast(new double[]{1, Double.NaN, from.getY()});
            return;
        }
        if (!inFlight) return;
        last[1] = Math.abs(to.getY() - last[2]);
        int n = cfgI("samples", 8);
        while (s.size() > n) s.removeFirst();
        if (s.size() < n) return;
        double minStep = cfgD("min-step", 0.5);
        for (double[] j : s) {
            if (j[1] < minStep || j[0] != last[0] || Math.abs(j[1] - last[1]) > 0.05) return;
        }
        s.clear();
        flag(p, String.format("%d jumps in a row onto %.2f-block steps, each %d moves in the air", n, last[1], (int) last[0]), 1.0);
    }
}
