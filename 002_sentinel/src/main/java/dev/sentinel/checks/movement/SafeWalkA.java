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
 * A halt: a ground move of at most max-halt right after one of at least min-walk (ground friction
 * takes several moves to stop a walk), with a drop of more than a step just past the front of the
 * box and nothing in the way, without sneaking. halts halts within window-ms flag; sneaking clips
 * to edges like this, so only an unsneaking player is judged.
 */
public class SafeWalkA extends Check {

    public SafeWalkA(Sentinel plugin) {
        super(plugin, "safewalk-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ(), step = Math.hypot(dx, dz);
        double prevStep = d.safeWalkPrevStep, ux = d.safeWalkPrevDx / prevStep, uz = d.safeWalkPrevDz / prevStep;
        d.safeWalkPrevStep = step;
        d.safeWalkPrevDx = dx;
        d.safeWalkPrevDz = dz;
        if (p.isSneaking() || !p.isOnGround() || prevStep < cfgD("min-walk", 0.15) || step > cfgD("max-halt", 0.02)
                || movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || !Motion.standing(to) || Motion.boosted(to)) return;
        Location edge = to.clone().add(ux * 0.45, 0, uz * 0.45);
        if (!edge.clone().add(0, -0.05, 0).getBlock().isPassable() || !edge.clone().add(0, -0.65, 0).getBlock().isPassable()
                || !edge.clone().add(0, 0.1, 0).getBlock().isPassable() || !edge.clone().add(0, 1.2, 0).getBlock().isPassable()) return;
        long now = System.currentTimeMillis();
        Deque<double[]> halts = d.safeWalkHalts;
        halts.addLast(new double[]{now});
        while (now - halts.peekFirst()[0] > cfgI("window-ms", 10_000)) halts.removeFirst();
        if (halts.size() < cfgI("halts", 3)) return;
        halts.clear();
        flag(p, String.format("stopped dead on a ledge edge %d times without sneaking (last at %.2f, %.2f)",
                cfgI("halts", 3), to.getX(), to.getZ()), 1.0);
    }
}
