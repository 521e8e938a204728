// Stand-in for the Paper API: org.bukkit.block.BlockFace, written from Sentinel's calls.
package org.bukkit.block;

/**
 * Unlike Bukkit's BlockFace, this stub has no sixteen-point faces such as NORTH_NORTH_EAST.
 */
public enum BlockFace {
    NORTH(0, 0, -1), EAST(1, 0, 0), SOUTH(0, 0, 1), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0),
    NORTH_EAST(NORTH, EAST), NORTH_WEST(NORTH, WEST), SOUTH_EAST(SOUTH, EAST), SOUTH_WEST(SOUTH, WEST), SELF(0, 0, 0);

    private final int modX, modY, modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    BlockFace(BlockFace a, BlockFace b) {
        this(a.modX + b.modX, a.modY + b.modY, a.modZ + b.modZ);
    }

    public int getModX() { return modX; }
    public int getModY() { return modY; }
    public int getModZ() { return modZ; }
}
