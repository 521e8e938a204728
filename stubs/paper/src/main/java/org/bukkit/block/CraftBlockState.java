// Stand-in for the Paper server: the plain block state behind org.bukkit.block.BlockState (the server's own type).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block's data taken when the state was made. */
public class CraftBlockState implements BlockState {
    protected final Block block;
    private final BlockData data;

    public CraftBlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    @Override public World getWorld() { return block.getWorld(); }
    @Override public int getX() { return block.getX(); }
    @Override public int getY() { return block.getY(); }
    @Override public int getZ() { return block.getZ(); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public Material getType() { return data.getMaterial(); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + data.getAsString() + " at " + getX() + "," + getY() + "," + getZ() + "}";
    }
}
