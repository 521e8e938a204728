// Stand-in for the Paper API: org.bukkit.entity.Boat, written from Sentinel's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A boat. */
public class Boat extends Vehicle {
    public Boat(Location location) {
        super(EntityType.BOAT, location);
    }
}
