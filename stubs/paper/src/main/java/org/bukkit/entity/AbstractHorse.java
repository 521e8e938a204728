// Stand-in for the Paper API: org.bukkit.entity.AbstractHorse, written from Sentinel's calls.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/**
 * A horse-like mount (horse, donkey, mule, llama, camel) with its own attributes, such as its movement speed. In
 * Bukkit it is both a living entity and a vehicle; the stand-in's types are classes, so it is a vehicle that carries
 * its attributes itself.
 */
public class AbstractHorse extends Vehicle {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);

    public AbstractHorse(EntityType type, Location location) {
        super(type, location);
        for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a.getDefaultValue()));
    }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
}
