// Stand-in for the Paper API: org.bukkit.entity.Minecart, written from Sentinel's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A minecart. */
public class Minecart extends Vehicle {
    public Minecart(Location location) {
        super(EntityType.MINECART, location);
    }
}
