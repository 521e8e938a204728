package dev.sentinel.checks.movement;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Height over the take-off point (the last position on the ground) while airborne: a vanilla jump
 * peaks 1.25 above it (more with Jump Boost, worked out from the jump speed), so rising more than
 * tolerance above that flags, once per excess.
 */
public class HighJumpA extends Check {

    public HighJumpA(Sentinel plugin) {
        super(plugin, "highjump-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1500))
                || p.hasPotionEffect(PotionEffectType.LEVITATION) || Motion.explained(from) || Motion.explained(to)) {
            d.highJumpPrevGround = true;
            return;
        }
        boolean ground = p.isOnGround();
        if (d.highJumpPrevGround && !ground) d.jumpBaseY = from.getY();
        d.highJumpPrevGround = ground;
        double rise = to.getY() - d.jumpBaseY, max = Motion.jumpHeight(p) + cfgD("tolerance", 0.1);
        if (ground || rise <= max) return;
        flag(p, String.format("rose %.2f above the take-off (a jump peaks at %.2f)", rise, max), 1.0);
        d.jumpBaseY = to.getY();
        correctMovement(p, from);
    }
}
