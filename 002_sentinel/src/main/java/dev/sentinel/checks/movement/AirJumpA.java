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
 * A jump impulse in mid-air: after a move that ended with nothing under the player, a rise of at
 * least min-impulse that gains more than min-gain on the previous move. In the air gravity only
 * takes vertical speed away; climbables, fluids, bouncy blocks, levitation and knockback are not judged.
 */
public class AirJumpA extends Check {

    public AirJumpA(Sentinel plugin) {
        super(plugin, "airjump-a");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        Location from = e.getFrom(), to = e.getTo();
        if (to == null) return;
        PlayerData d = data(p);
        double dy = to.getY() - from.getY();
        if (movementGloballyExempt(p) || d.isMovementExempt(p) || d.recentVelocity(cfgI("velocity-grace-ms", 1000))
                || p.hasPotionEffect(PotionEffectType.LEVITATION) || Motion.explained(from) || Motion.explained(to)) {
            d.airJumpArmed = false;
            return;
        }
        boolean armed = d.airJumpArmed;
        double prev = d.airJumpPrevDy;
        d.airJumpPrevDy = dy;
        d.airJumpArmed = !p.isOnGround() && !Motion.standing(to);
        if (!armed || dy < cfgD("min-impulse", 0.3) || dy - prev < cfgD("min-gain", 0.3)) return;
        flag(p, String.format("jumped %.3f up in mid-air after moving %.3f", dy, prev), 1.0);
        correctMovement(p, from);
    }
}
