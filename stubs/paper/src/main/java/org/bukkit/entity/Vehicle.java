// Stand-in for the Paper API: org.bukkit.entity.Vehicle, written from Sentinel's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A minecart or boat that carries passengers. */
public class Vehicle extends Entity {
    public Vehicle(EntityType type, Location location) {
        super(type, location);
    }
}
