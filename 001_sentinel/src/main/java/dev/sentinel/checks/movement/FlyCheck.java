package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Sustained flight: rising higher above the last ground position than a jump can carry, or
 * staying airborne without falling for longer than a jump lasts. Also counts the profile's air
 * ticks, which Speed, Step and /sentinel info read.
 */
public class FlyCheck extends Check {

    /**
     * A vanilla jump starts at 0.42 blocks per tick and peaks 1.252 blocks up after 6 rising
     * ticks; each Jump Boost level adds 0.1 to the start speed, about 0.6 to 0.7 blocks of height
     * and one rising tick.
     */
    private static final double JUMP_BOOST_HEIGHT = 0.7;
    private static final int    JUMP_BOOST_TICKS  = 2;
    /** Moves falling slower than this still count as hovering. Gravity's first tick gives -0.078. */
    private static final double HOVER_DY = -0.05;

    private static final Set<Material> EXEMPT_BLOCKS = Set.of(
            Material.WATER, Material.LAVA, Material.BUBBLE_COLUMN,
            Material.LADDER, Material.VINE, Material.SCAFFOLDING, Material.COBWEB, Material.POWDER_SNOW,
            Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT,
            Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT,
            Material.CAVE_VINES, Material.CAVE_VINES_PLANT);

    /** Y the current jump started from; absent when the player walked off an edge. */
    private final Map<UUID, Double> jumpStartY = new ConcurrentHashMap<>();
    /** Consecutive airborne moves that did not fall. */
    private final Map<UUID, Integer> hoverTicks = new ConcurrentHashMap<>();

    public FlyCheck(SentinelAI plugin) {
        super(plugin, "Fly", CheckCategory.MOVEMENT);
    }

    /** Called by MovementListener when a player leaves the ground rising. */
    public void onJump(Player player) {
        if (!isEnabled()) return;
        Location ground = plugin.getProfileManager().getProfile(player).getLastGroundLocation();
        jumpStartY.put(player.getUniqueId(), ground != null ? ground.getY() : player.getLocation().getY());
    }

    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        // The listener has already stored this move's ground state and zeroed airTicks on ground.
        // Air ticks are counted before the enabled and exemption tests because other checks and
        // /sentinel info read them.
        if (p.isOnGround()) { resetState(player); return; }
        p.setAirTicks(p.getAirTicks() + 1);

        if (!isEnabled()) return;
        if (isExempt(player) || isNearExemptBlock(event.getTo())) { resetState(player); return; }
        if (p.isInGrace()) return;

        Location ground = p.getLastGroundLocation();
        // Slime blocks and beds bounce players higher than a jump; skipped until they land again.
        if (ground != null && isBouncy(ground.clone().subtract(0, 0.5, 0).getBlock().getType())) return;
        // Knockback lifts the player: the rise is measured from where the hit landed.
        if (System.currentTimeMillis() - p.getLastKbTime() < 500)
            jumpStartY.put(player.getUniqueId(), event.getFrom().getY());

        double dy = event.getTo().getY() - event.getFrom().getY();
        int boost = jumpBoostLevel(player);

        // ── Ascent beyond jump height ──────────────────────────────────
        Double start = jumpStartY.getOrDefault(player.getUniqueId(), ground != null ? ground.getY() : null);
        if (start != null && dy > 0) {
            double rise = event.getTo().getY() - start;
            double maxRise = cfgDouble("max-jump-height", 1.35) + boost * JUMP_BOOST_HEIGHT;
            if (rise > maxRise) {
                // 0.5 just over the limit, 1.0 from half a block over.
                double conf = Math.min(1.0, (rise - maxRise) / 1.0 + 0.5);
                flagAndPrevent(player, String.format("Fly[rise=%.2f>%.2f]", rise, maxRise), conf, true);
                plugin.getSetbackManager().setback(player, "Fly");
                event.setCancelled(true);
                resetState(player);
                return;
            }
        }

        // ── Hover: airborne without falling ────────────────────────────
        if (dy > HOVER_DY) {
            int ticks = hoverTicks.merge(player.getUniqueId(), 1, Integer::sum);
            int limit = cfgInt("max-hover-ticks", 10) + boost * JUMP_BOOST_TICKS;
            if (ticks >= limit) {
                // 0.5 at the limit, 1.0 five moves later.
                double conf = Math.min(1.0, 0.5 + (ticks - limit) / 10.0);
                flagAndPrevent(player, String.format("Fly[hover ticks=%d]", ticks), conf, true);
                plugin.getSetbackManager().setback(player, "Fly");
                event.setCancelled(true);
                resetState(player);
            }
        } else {
            hoverTicks.remove(player.getUniqueId());
        }
    }

    /** Clears the jump start and hover count, e.g. after a teleport or game-mode change. */
    public void resetState(Player player) {
        jumpStartY.remove(player.getUniqueId());
        hoverTicks.remove(player.getUniqueId());
    }

    private int jumpBoostLevel(Player player) {
        var effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    private boolean isBouncy(Material m) {
        return m == Material.SLIME_BLOCK || m.name().endsWith("_BED");
    }

    /**
     * The block at the feet and the one below: liquids, climbables and cobwebs hold players up.
     * AirJump and Glide use it too.
     */
    static boolean isNearExemptBlock(Location to) {
        return EXEMPT_BLOCKS.contains(to.getBlock().getType())
                || EXEMPT_BLOCKS.contains(to.clone().subtract(0, 0.5, 0).getBlock().getType());
    }

    /** Fly's and Glide's exemptions: AirJump's and slow falling. */
    static boolean isExempt(Player p) {
        return isAirJumpExempt(p) || p.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    static boolean isAirJumpExempt(Player p) {
        return p.getGameMode() == GameMode.CREATIVE
                || p.getGameMode() == GameMode.SPECTATOR
                || p.isFlying()
                || p.getAllowFlight()
                || p.isInsideVehicle()
                || p.isGliding()
                || p.isRiptiding()
                || p.isClimbing()
                || p.isSwimming()
                || p.hasPotionEffect(PotionEffectType.LEVITATION);
    }
}
