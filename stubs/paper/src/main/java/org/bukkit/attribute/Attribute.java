// Stand-in for the Paper API: org.bukkit.attribute.Attribute (1.21.3+ names), written from Sentinel's calls.
package org.bukkit.attribute;

/** Entity attributes with the player's default value. */
public enum Attribute {
    MAX_HEALTH(20), FOLLOW_RANGE(32), KNOCKBACK_RESISTANCE(0), MOVEMENT_SPEED(0.1), FLYING_SPEED(0.4),
    ATTACK_DAMAGE(1), ATTACK_KNOCKBACK(0), ATTACK_SPEED(4), ARMOR(0), ARMOR_TOUGHNESS(0), FALL_DAMAGE_MULTIPLIER(1),
    LUCK(0), MAX_ABSORPTION(0), SAFE_FALL_DISTANCE(3), SCALE(1), STEP_HEIGHT(0.6), GRAVITY(0.08), JUMP_STRENGTH(0.42),
    BURNING_TIME(1), EXPLOSION_KNOCKBACK_RESISTANCE(0), MOVEMENT_EFFICIENCY(0), OXYGEN_BONUS(0),
    WATER_MOVEMENT_EFFICIENCY(0), BLOCK_INTERACTION_RANGE(4.5), ENTITY_INTERACTION_RANGE(3),
    BLOCK_BREAK_SPEED(1), MINING_EFFICIENCY(0), SNEAKING_SPEED(0.3), SUBMERGED_MINING_SPEED(0.2), SWEEPING_DAMAGE_RATIO(0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The value a player starts with. */
    public double getDefaultValue() { return defaultValue; }
}
