package dev.sentinel.checks.movement;

import dev.sentinel.core.PlayerData;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Vanilla movement constants and the block tests the movement checks share. */
final class Motion {

    static final double GRAVITY = 0.08, DRAG = 0.98, JUMP = 0.42;

    /** Blocks that climb, swim, slow or bounce a player, so any vertical motion near them is explained. */
    static final Set<Material> EXPLAINS = EnumSet.of(Material.LADDER, Material.VINE, Material.SCAFFOLDING,
            Material.WATER, Material.LAVA, Material.BUBBLE_COLUMN, Material.COBWEB, Material.POWDER_SNOW,
            Material.SWEET_BERRY_BUSH, Material.HONEY_BLOCK, Material.SLIME_BLOCK,
            Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT, Material.WEEPING_VINES,
            Material.WEEPING_VINES_PLANT, Material.CAVE_VINES, Material.CAVE_VINES_PLANT);

    /** Surfaces that carry a player faster than normal ground friction allows. */
    static final Set<Material> SLIPPERY = EnumSet.of(Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE,
            Material.FROSTED_ICE, Material.SLIME_BLOCK, Material.SOUL_SAND, Material.SOUL_SOIL,
            Material.WATER, Material.LAVA, Material.BUBBLE_COLUMN);

    /** Footprint offsets: corners of the 0.6-wide box, just inside, so a face it only touches does not count. */
    static final double[] FOOT = {-0.299, 0, 0.299};

    private Motion() {}

    static double horizontal(Location from, Location to) {
        return Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
    }

    static double jumpSpeed(Player p) {
        PotionEffect boost = p.getPotionEffect(PotionEffectType.JUMP_BOOST);
        return JUMP + (boost == null ? 0 : 0.1 * (boost.getAmplifier() + 1));
    }

    /** Highest rise of a jump: the sum of the rising moves under gravity and drag. */
    static double jumpHeight(Player p) {
        double h = 0;
        for (double v = jumpSpeed(p); v > 0; v = (v - GRAVITY) * DRAG) h += v;
        return h;
    }

    /** Speed effect: +20% per level. */
    static double speedFactor(Player p) {
        PotionEffect speed = p.getPotionEffect(PotionEffectType.SPEED);
        return 1 + (speed == null ? 0 : 0.2 * (speed.getAmplifier() + 1));
    }

    /**
     * Climbables, fluids, webs, bouncy blocks or beds in the player's box or just under it
     * (footprint corners, feet to head).
     */
    static boolean explained(Location l) {
        for (double dx : FOOT)
            for (double dz : FOOT)
                for (double dy = -0.5; dy <= 1.5; dy += 1.0) {
                    Material m = l.clone().add(dx, dy, dz).getBlock().getType();
                    if (EXPLAINS.contains(m) || m.name().endsWith("_BED")) return true;
                }
        return false;
    }

    /** Something with collision under the footprint, within 0.55 (fences and walls included). */
    static boolean supported(Location l) {
        for (double dx : FOOT)
            for (double dz : FOOT)
                for (double dy : new double[]{-0.05, -0.55}) {
                    if (!l.clone().add(dx, dy, dz).getBlock().isPassable()) return true;
                }
        return false;
    }

    /** Standing on something: a block with collision within 0.05 under the footprint. */
    static boolean standing(Location l) {
        for (double dx : FOOT)
            for (double dz : FOOT) {
                if (!l.clone().add(dx, -0.05, dz).getBlock().isPassable()) return true;
            }
        return false;
    }

    /** A block passing {@code test} inside the player's box (feet, waist, head). */
    static boolean inBox(Location l, Predicate<Material> test) {
        for (double dx : FOOT)
            for (double dz : FOOT)
                for (double dy : new double[]{0.05, 0.9, 1.75}) {
                    if (test.test(l.clone().add(dx, dy, dz).getBlock().getType())) return true;
                }
        return false;
    }

    /** A block with collision right beside the box at feet or head height. */
    static boolean wallBeside(Location l) {
        for (double dy : new double[]{0.1, 1.2}) {
            for (double[] o : new double[][]{{0.35, 0}, {-0.35, 0}, {0, 0.35}, {0, -0.35}}) {
                if (!l.clone().add(o[0], dy, o[1]).getBlock().isPassable()) return true;
            }
        }
        return false;
    }

    /** Ice, slime, soul sand or fluid below, or a ceiling over the head (head-hitter jumps). */
    static boolean boosted(Location l) {
        if (!l.clone().add(0, 2.0, 0).getBlock().isPassable()) return true;
        for (double dy = 0.5; dy >= -1.5; dy -= 1.0) {
            if (SLIPPERY.contains(l.clone().add(0, dy, 0).getBlock().getType())) return true;
        }
        return false;
    }

    static boolean inFluid(Location l) {
        Block feet = l.getBlock(), body = l.clone().add(0, 0.9, 0).getBlock();
        return feet.isLiquid() || body.isLiquid() || feet.getType() == Material.BUBBLE_COLUMN;
    }

    /**
     * PlayerData.isMovementExempt without the gliding clause, for the elytra checks: creative or
     * spectator, flight, a vehicle, riptide, sleep, death, or a fresh join or teleport.
     */
    static boolean glideExempt(Player p, PlayerData d) {
        long now = System.currentTimeMillis();
        return p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR
                || p.getAllowFlight() || p.isFlying() || p.isInsideVehicle() || p.isRiptiding()
                || p.isSleeping() || p.isDead() || now - d.joinTime < 5_000 || now - d.lastTeleport < 3_000
                || now - d.lastRiptide < 3_000;
    }

    /** A non-player entity close under or around the player (a boat, a shulker) to stand on. */
    static boolean entityUnder(Player p) {
        for (Entity en : p.getNearbyEntities(1.0, 1.5, 1.0)) {
            if (!(en instanceof Player)) return true;
        }
        return false;
    }
}
