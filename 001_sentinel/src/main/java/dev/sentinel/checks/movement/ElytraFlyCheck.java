/*
 * Each glided move is tested in a fixed order: a speed limit that cancels, sets back and stops,
 * then a count of rocketless climbing moves, then a count of near-still moves. The profile's
 * gliding flag is refreshed on every move, so it always holds the previous move's state when read.
 * Per-player counters live in the two maps. They are dropped whenever the glide ends or the player
 * becomes exempt, so counts never carry over from one glide to the next.
 */
package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.PlayerInventory;

/**
 * ElytraFly, while the player glides:
 * 1. Horizontal speed beyond what an elytra reaches (about 1.7 blocks a move with rockets)
 * 2. Climbing for longer than a pull-up can carry, with no firework rocket in hand
 * 3. Hovering, since a gliding player always travels
 */
public class ElytraFlyCheck extends Check {

    /**
     * Consecutive rising moves made without a rocket in either hand; a rising move while holding a
     * rocket leaves the count unchanged.
     */
    private final Map<UUID, Integer> climbTicks = new ConcurrentHashMap<>();
    /**
     * Consecutive moves with under 0.1 blocks of horizontal and vertical travel.
     */
    private final Map<UUID, Integer> hoverTicks = new ConcurrentHashMap<>();

    public ElytraFlyCheck(SentinelAI plugin) {
        super(plugin, "ElytraFly", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        // The profile's gliding flag holds last move's state, so a new glide starts its counts at 0.
        boolean wasGliding = p.isGliding();
        p.setGliding(player.isGliding());
        if (!player.isGliding() || !wasGliding || isExempt(player)) {
            climbTicks.remove(uuid);
            hoverTicks.remove(uuid);
            return;
        }
        if (p.isInGrace()) return;

        double dx = event.getTo().getX() - event.getFrom().getX();
        double dz = event.getTo().getZ() - event.getFrom().getZ();
        double dy = event.getTo().getY() - event.getFrom().getY();
        double horiz = Math.sqrt(dx * dx + dz * dz);

        // ── Speed ──────────────────────────────────────────────────────
        double maxSpeed = cfgDouble("max-speed", 3.0) * plugin.getTpsMonitor().getLeniencyMultiplier()
                + p.getPingLeniency() * 0.1;
        // Example: a leniency multiplier of 1.0 and a ping leniency of 2 give a limit of 3.2; a
        // move of 4.2 blocks then scores 0.5 + 1.0 / 2 = 1.0.
        if (horiz > maxSpeed) {
            double conf = Math.min(1.0, 0.5 + (horiz - maxSpeed) / 2.0);
            flagAndPrevent(player, String.format("ElytraFly/Speed[%.2f>%.2f]", horiz, maxSpeed), conf, true);
            plugin.getSetbackManager().setback(player, "ElytraFly");
            event.setCancelled(true);
            // Returning here skips the climb and hover counts, so a speed flag never adds a second
            // flag on the same move.
            return;
        }

        // ── Climb without a rocket ─────────────────────────────────────
        if (dy > 0 && !holdsRocket(player.getInventory())) {
            int ticks = climbTicks.merge(uuid, 1, Integer::sum);
            int limit = cfgInt("max-climb-ticks", 60);
            // Confidence is 0.5 at the default limit of 60 moves and reaches 1.0 forty moves
            // later, at 80.
            if (ticks >= limit) {
                double conf = Math.min(1.0, 0.5 + (ticks - limit) / 40.0);
                flagAndPrevent(player, String.format("ElytraFly/Climb[ticks=%d]", ticks), conf, true);
                plugin.getSetbackManager().setback(player, "ElytraFly");
                event.setCancelled(true);
                // Clearing the count makes a still-climbing player rebuild the full limit before
                // the next climb flag.
                climbTicks.remove(uuid);
            }
        } else if (dy <= 0) {
            // Only a level or falling move ends a climb run.
            climbTicks.remove(uuid);
        }

        // ── Hover ──────────────────────────────────────────────────────
        if (horiz < 0.1 && Math.abs(dy) < 0.1) {
            int ticks = hoverTicks.merge(uuid, 1, Integer::sum);
            int limit = cfgInt("max-hover-ticks", 10);
            // A hover flag cancels the move but calls no setback, unlike the speed and climb
            // flags.
            if (ticks >= limit) {
                double conf = Math.min(1.0, 0.5 + (ticks - limit) / 20.0);
                flagAndPrevent(player, String.format("ElytraFly/Hover[ticks=%d]", ticks), conf, true);
                event.setCancelled(true);
                hoverTicks.remove(uuid);
            }
        } else {
            hoverTicks.remove(uuid);
        }
    }

    private boolean holdsRocket(PlayerInventory inv) {
        return inv.getItemInMainHand().getType() == Material.FIREWORK_ROCKET
                || inv.getItemInOffHand().getType() == Material.FIREWORK_ROCKET;
    }

    /**
     * Narrower than Fly's exemptions: allowed flight, levitation and slow falling do not exempt a
     * glider here.
     */
    private boolean isExempt(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isFlying()
                || p.isInsideVehicle();
    }
}
