// Stand-in for the Paper API: org.bukkit.Chunk, written from Sentinel's calls.
package org.bukkit;

import org.bukkit.block.Block;

/** A 16x16 column of a world; always loaded in the stand-in. */
public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean load() { return true; }

    /** @param bx,bz 0..15 within the chunk */
    public Block getBlock(int bx, int y, int bz) {
        return world.getBlockAt((x << 4) + bx, y, (z << 4) + bz);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Chunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return (world.hashCode() * 31 + x) * 31 + z;
    }

    @Override
    public String toString() {
        return "CraftChunk{x=" + x + ",z=" + z + "}";
    }
}
