// Stand-in for the Paper API: org.bukkit.entity.EntityType (1.21 names), written from Sentinel's calls.
package org.bukkit.entity;

/** Entity kinds with the stand-in class that represents them and their hitbox size. */
public enum EntityType {
    /**
     * Only a subset of Paper's kinds is listed, and many share a stub class such as LivingEntity
     * or Projectile, where Paper's getEntityClass gives each kind its own interface (ARROW gives
     * Arrow, ZOMBIE gives Zombie).
     */
    PLAYER(Player.class, true, 0.6, 1.8), ITEM(Item.class, false, 0.25, 0.25),
    ARROW(Projectile.class, false, 0.5, 0.5), SPECTRAL_ARROW(Projectile.class, false, 0.5, 0.5),
    TRIDENT(Projectile.class, false, 0.5, 0.5), FISHING_BOBBER(FishHook.class, false, 0.25, 0.25),
    SNOWBALL(Projectile.class, false, 0.25, 0.25), EGG(Projectile.class, false, 0.25, 0.25),
    ENDER_PEARL(Projectile.class, false, 0.25, 0.25), POTION(Projectile.class, false, 0.25, 0.25),
    EXPERIENCE_BOTTLE(Projectile.class, false, 0.25, 0.25), WIND_CHARGE(Projectile.class, false, 0.3125, 0.3125),
    FIREWORK_ROCKET(Projectile.class, false, 0.25, 0.25), FIREBALL(Projectile.class, false, 1, 1),
    END_CRYSTAL(Entity.class, false, 2, 2), EXPERIENCE_ORB(Entity.class, false, 0.5, 0.5),
    TNT(Entity.class, false, 0.98, 0.98), FALLING_BLOCK(Entity.class, false, 0.98, 0.98),
    ARMOR_STAND(LivingEntity.class, true, 0.5, 1.975), ITEM_FRAME(Entity.class, false, 0.5, 0.5),
    MINECART(Minecart.class, false, 0.98, 0.7), BOAT(Boat.class, false, 1.375, 0.5625),
    ZOMBIE(LivingEntity.class, true, 0.6, 1.95), SKELETON(LivingEntity.class, true, 0.6, 1.99),
    CREEPER(LivingEntity.class, true, 0.6, 1.7), SPIDER(LivingEntity.class, true, 1.4, 0.9),
    ENDERMAN(LivingEntity.class, true, 0.6, 2.9), SLIME(LivingEntity.class, true, 0.52, 0.52),
    VILLAGER(LivingEntity.class, true, 0.6, 1.95), IRON_GOLEM(LivingEntity.class, true, 1.4, 2.7),
    COW(LivingEntity.class, true, 0.9, 1.4), PIG(LivingEntity.class, true, 0.9, 0.9), SHEEP(LivingEntity.class, true, 0.9, 1.3),
    CHICKEN(LivingEntity.class, true, 0.4, 0.7), WOLF(LivingEntity.class, true, 0.6, 0.85),
    HORSE(LivingEntity.class, true, 1.3964844, 1.6), ENDER_DRAGON(LivingEntity.class, true, 16, 8),
    WITHER(LivingEntity.class, true, 0.9, 3.5), UNKNOWN(null, false, 0, 0);

    private final Class<? extends Entity> entityClass;
    private final boolean alive;
    private final double width, height;

    EntityType(Class<? extends Entity> entityClass, boolean alive, double width, double height) {
        this.entityClass = entityClass;
        this.alive = alive;
        this.width = width;
        this.height = height;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    public boolean isAlive() { return alive; }

    /** Hitbox width and height of this kind (used by Entity.getWidth/getHeight). */
    double width() { return width; }

    double height() { return height; }
}
