// Stand-in for the Paper API: org.bukkit.entity.FishHook, written from Sentinel's calls.
package org.bukkit.entity;

import org.bukkit.Location;

/** A fishing bobber, with what it is hooked into. */
public class FishHook extends Projectile {

    public FishHook(EntityType type, Location location) {
        super(type, location);
    }

}
