// Stand-in for the Paper API: org.bukkit.potion.PotionEffectType (1.20.5+ names), written from Sentinel's calls.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** A kind of status effect, known by its key. */
public class PotionEffectType {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = of(1, "speed");
    public static final PotionEffectType SLOWNESS = of(2, "slowness");
    public static final PotionEffectType HASTE = of(3, "haste");
    public static final PotionEffectType MINING_FATIGUE = of(4, "mining_fatigue");
    public static final PotionEffectType STRENGTH = of(5, "strength");
    public static final PotionEffectType INSTANT_HEALTH = of(6, "instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = of(7, "instant_damage");
    public static final PotionEffectType JUMP_BOOST = of(8, "jump_boost");
    public static final PotionEffectType NAUSEA = of(9, "nausea");
    public static final PotionEffectType REGENERATION = of(10, "regeneration");
    public static final PotionEffectType RESISTANCE = of(11, "resistance");
    public static final PotionEffectType FIRE_RESISTANCE = of(12, "fire_resistance");
    public static final PotionEffectType WATER_BREATHING = of(13, "water_breathing");
    public static final PotionEffectType INVISIBILITY = of(14, "invisibility");
    public static final PotionEffectType BLINDNESS = of(15, "blindness");
    public static final PotionEffectType NIGHT_VISION = of(16, "night_vision");
    public static final PotionEffectType HUNGER = of(17, "hunger");
    public static final PotionEffectType WEAKNESS = of(18, "weakness");
    public static final PotionEffectType POISON = of(19, "poison");
    public static final PotionEffectType WITHER = of(20, "wither");
    public static final PotionEffectType HEALTH_BOOST = of(21, "health_boost");
    public static final PotionEffectType ABSORPTION = of(22, "absorption");
    public static final PotionEffectType SATURATION = of(23, "saturation");
    public static final PotionEffectType GLOWING = of(24, "glowing");
    public static final PotionEffectType LEVITATION = of(25, "levitation");
    public static final PotionEffectType LUCK = of(26, "luck");
    public static final PotionEffectType UNLUCK = of(27, "unluck");
    public static final PotionEffectType SLOW_FALLING = of(28, "slow_falling");
    public static final PotionEffectType CONDUIT_POWER = of(29, "conduit_power");
    public static final PotionEffectType DOLPHINS_GRACE = of(30, "dolphins_grace");
    public static final PotionEffectType BAD_OMEN = of(31, "bad_omen");
    public static final PotionEffectType HERO_OF_THE_VILLAGE = of(32, "hero_of_the_village");
    public static final PotionEffectType DARKNESS = of(33, "darkness");

    private final int id;
    private final NamespacedKey key;

    protected PotionEffectType(int id, NamespacedKey key) {
        this.id = id;
        this.key = key;
    }

    private static PotionEffectType of(int id, String key) {
        PotionEffectType t = new PotionEffectType(id, NamespacedKey.minecraft(key));
        BY_KEY.put(t.key, t);
        return t;
    }

    public NamespacedKey getKey() { return key; }
    public int getId() { return id; }
    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }

    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_KEY.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
    }

    public static PotionEffectType[] values() { return BY_KEY.values().toArray(new PotionEffectType[0]); }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
