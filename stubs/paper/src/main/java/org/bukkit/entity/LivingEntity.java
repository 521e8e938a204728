// Stand-in for the Paper API: org.bukkit.entity.LivingEntity, written from Sentinel's calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** An entity with health, attributes, potion effects and a pose (gliding, swimming, riptiding). */
public class LivingEntity extends Entity implements ProjectileSource {
    private static final double RAY_STEP = 0.05;
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;
    private boolean gliding, riptiding, invisible;
    private Player killer;

    public LivingEntity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    protected LivingEntity(EntityType type, UUID uniqueId, Location location) {
        super(type, uniqueId, location);
        for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a.getDefaultValue()));
        health = getMaxHealth();
    }

    // ---- health ----

    public double getHealth() { return health; }

    /** The MAX_HEALTH attribute's value. */
    @Deprecated
    public double getMaxHealth() { return getAttribute(Attribute.MAX_HEALTH).getValue(); }

    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }

    @Override
    public boolean isDead() { return super.isDead() || health <= 0; }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    // ---- potion effects ----

    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    // ---- pose ----

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    /** The stand-in's mobs never swim; a player swims while sprinting in water (Player). */
    public boolean isSwimming() { return false; }
    public boolean isRiptiding() { return riptiding; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /** On a ladder, vines, scaffolding or the like (from the block at the feet). */
    public boolean isClimbing() {
        Material m = getLocation().getBlock().getType();
        return switch (m) {
            case LADDER, VINE, SCAFFOLDING, CAVE_VINES, CAVE_VINES_PLANT, TWISTING_VINES, TWISTING_VINES_PLANT,
                 WEEPING_VINES, WEEPING_VINES_PLANT -> true;
            default -> false;
        };
    }

    // ---- eyes and aim ----

    public double getEyeHeight() { return getHeight() * 0.85; }

    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    /** How far along the line of sight the first block with collision starts, or max if none is that close. */
    private double blockDistance(Location eye, Vector dir, double max) {
        for (double t = 0; t <= max; t += RAY_STEP) {
            Location at = eye.clone().add(dir.clone().multiply(t));
            if (at.getBlock().getType().isCollidable()) return t;
        }
        return Double.MAX_VALUE;
    }

    /**
     * Paper: the nearest entity whose hitbox the line of sight enters within maxDistance, or null.
     * @param ignoreBlocks when false, an entity behind a block with collision is not hit
     */
    public Entity getTargetEntity(int maxDistance, boolean ignoreBlocks) {
        Location eye = getEyeLocation();
        Vector start = eye.toVector(), dir = eye.getDirection();
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : getWorld().getEntities()) {
            if (e == this || e.isDead()) continue;
            RayTraceResult hit = e.getBoundingBox().rayTrace(start, dir, maxDistance);
            if (hit == null) continue;
            double d = hit.getHitPosition().distance(start);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        if (best != null && !ignoreBlocks && blockDistance(eye, dir, bestDist) < bestDist) return null;
        return best;
    }

    /** No block with collision between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != getWorld()) return false;
        Location eye = getEyeLocation();
        Location target = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        Vector dir = target.toVector().subtract(eye.toVector());
        double len = dir.length();
        if (len == 0) return true;
        return blockDistance(eye, dir.normalize(), len) >= len;
    }
}
