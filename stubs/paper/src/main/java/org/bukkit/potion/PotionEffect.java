// Stand-in for the Paper API: org.bukkit.potion.PotionEffect, written from Sentinel's calls.
package org.bukkit.potion;

import java.util.Objects;

/** An effect with its duration in ticks (-1 = infinite) and amplifier (0 = level I). */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
