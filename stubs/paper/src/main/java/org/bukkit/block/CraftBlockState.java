// Stand-in for the Paper server: the plain block state behind org.bukkit.block.BlockState (the server's own type).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block's data taken when the state was made. */
public class CraftBlockState implements BlockState {
    protected final Block block;
    protected BlockData data;

    public CraftBlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    @Override public Block getBlock() { return block; }
    @Override public World getWorld() { return block.getWorld(); }
    @Override public int getX() { return block.getX(); }
    @Override public int getY() { return block.getY(); }
    @Override public int getZ() { return block.getZ(); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public Location getLocation(Location loc) { return block.getLocation(loc); }
    @Override public Material getType() { return data.getMaterial(); }
    @Override public void setType(Material type) { if (type != data.getMaterial()) data = type.createBlockData(); }
    @Override public BlockData getBlockData() { return data.clone(); }
    @Override public void setBlockData(BlockData data) { this.data = data.clone(); }
    @Override public boolean update() { return update(false); }
    @Override public boolean update(boolean force) { return update(force, true); }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != data.getMaterial() && !force) return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + data.getAsString() + " at " + getX() + "," + getY() + "," + getZ() + "}";
    }
}
