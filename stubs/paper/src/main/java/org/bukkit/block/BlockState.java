// Stand-in for the Paper API: org.bukkit.block.BlockState, written from Sentinel's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A snapshot of a block. Chests and other containers are subtypes. */
public interface BlockState {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();
}
