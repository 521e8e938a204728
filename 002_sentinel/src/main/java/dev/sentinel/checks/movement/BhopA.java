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
 * Horizontal speed over windows of window-ms, judged only while hopping (at least min-jumps
 * take-offs in the window): above max-speed blocks a second (sprint-jumping averages about 7.1,
 * scaled by Speed) flags. Ice, slime, soul sand, fluids and ceilings are not judged.
 * Opt-in: off unless checks.bhop-a.enabled is set.
 */
public class BhopA extends Check {

    public BhopA(Sentinel plugin) {
        super(plugin, "bhop-a");
    }

    @Override
    public boolean enabled() {
        return cfgBool("enabled", false);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        long now = System.currentTimeMillis(), window = cfgI("window-ms", 2000);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || Motion.boosted(from)) {
            d.bhopWindowDist = 0;
            d.bhopWindowStart = now;
            d.bhopJumps.clear();
            return;
        }
        if (!p.isOnGround() && to.getY() - from.getY() > 0.2 && Motion.standing(from)) {
            rateWindowCount(d.bhopJumps, now, window);
        }
        d.bhopWindowDist += Motion.horizontal(from, to);
        long elapsed = now - d.bhopWindowStart;
        if (elapsed < window) return;
        double speed = d.bhopWindowDist * 1000.0 / elapsed, limit = cfgD("max-speed", 7.6) * Motion.speedFactor(p);
        d.bhopWindowDist = 0;
        d.bhopWindowStart = now;
        while (!d.bhopJumps.isEmpty() && now - d.bhopJumps.peekFirst() > window) d.bhopJumps.removeFirst();
        int jumps = d.bhopJumps.size();
        if (jumps < cfgI("min-jumps", 3) || speed <= limit) return;
        flag(p, String.format("%.2f blocks/s over %d hops (ceiling %.2f)", speed, jumps, limit), 1.0);
        correctMovement(p, from);
    }
}
