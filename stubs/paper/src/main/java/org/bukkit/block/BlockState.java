// Stand-in for the Paper API: org.bukkit.block.BlockState, written from Sentinel's calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block; update() writes type and data back. Chests, containers and signs are subtypes. */
public interface BlockState {
    Block getBlock();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Location getLocation(Location loc);

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    boolean update();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
