package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Jesus: walking on a liquid surface. Counts moves whose feet are in air right above water or
 * lava, with nothing solid under the player's hitbox, that do not sink.
 */
public class JesusCheck extends Check {

    /** Half the width of a player's hitbox (0.6 blocks). */
    private static final double HALF_WIDTH = 0.3;

    public JesusCheck(SentinelAI plugin) {
        super(plugin, "Jesus", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (isExempt(player)) { p.setLiquidTicks(0); return; }
        if (p.isInGrace()) return;

        Location to = event.getTo();
        double dy = to.getY() - event.getFrom().getY();
        // Sinking (falling in, or swimming down) is what a real liquid surface does.
        if (!isOnLiquidSurface(to) || dy < -0.05) { p.setLiquidTicks(0); return; }

        int ticks = p.getLiquidTicks() + 1;
        p.setLiquidTicks(ticks);
        int limit = cfgInt("max-surface-ticks", 10);
        if (ticks >= limit) {
            // 0.5 at the limit, 1.0 ten moves later.
            double conf = Math.min(1.0, 0.5 + (ticks - limit) / 20.0);
            flagAndPrevent(player, String.format("Jesus[%s,ticks=%d]",
                    to.clone().subtract(0, 0.1, 0).getBlock().getType().name(), ticks), conf, true);
            plugin.getSetbackManager().setback(player, "Jesus");
            event.setCancelled(true);
            p.setLiquidTicks(0);
        }
    }

    /**
     * Feet in air, liquid just below, and no solid block under any corner of the hitbox (standing
     * on a bank's edge over water is legitimate).
     */
    private boolean isOnLiquidSurface(Location to) {
        if (to.getBlock().getType() != Material.AIR) return false;
        Location below = to.clone().subtract(0, 0.1, 0);
        if (!SpeedCheck.LIQUID.contains(below.getBlock().getType())) return false;
        for (double ox = -HALF_WIDTH; ox <= HALF_WIDTH; ox += 2 * HALF_WIDTH) {
            for (double oz = -HALF_WIDTH; oz <= HALF_WIDTH; oz += 2 * HALF_WIDTH) {
                if (below.clone().add(ox, 0, oz).getBlock().getType().isSolid()) return false;
            }
        }
        return true;
    }

    private boolean isExempt(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isFlying()
                || p.getAllowFlight()
                || p.isInsideVehicle()
                || p.isGliding()
                || p.isSwimming();
    }
}
