package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * One move from standing on a block to standing on a block that rises more than the step height
 * (0.6, or the step-height attribute; the first move of a jump rises only 0.42) plus tolerance,
 * up to max-dy (bigger jumps are teleports). Slime, honey, beds, climbables and fluids are not
 * judged.
 */
public class StepA extends Check {

    public StepA(Sentinel plugin) {
        super(plugin, "step-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        AttributeInstance attr = p.getAttribute(Attribute.STEP_HEIGHT);
        double dy = to.getY() - from.getY();
        double max = Math.max(attr == null ? 0.6 : attr.getValue(), Motion.jumpSpeed(p)) + cfgD("tolerance", 0.05);
        if (dy <= max || dy > cfgD("max-dy", 1.5) || !p.isOnGround() || movementGloballyExempt(p) || d.isMovementExempt(p)
                || d.recentVelocity(cfgI("velocity-grace-ms", 1000)) || Motion.explained(from)
                || !Motion.standing(from) || !Motion.standing(to)) return;
        flag(p, String.format("stepped up %.2f blocks in one move (limit %.2f)", dy, max), 1.0);
        correctMovement(p, from);
    }
}
