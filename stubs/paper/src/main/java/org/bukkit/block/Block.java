// Stand-in for the Paper API: org.bukkit.block.Block, written from Sentinel's calls.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.inventory.InventoryType;

/** A view of one position in a world; reads and writes go to the world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Material getType() { return world.getType(x, y, z); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z).clone(); }
    public void setType(Material type) { setType(type, true); }

    /** applyPhysics has no effect in the stand-in (there is no physics). */
    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setBlockData(x, y, z, data); }

    public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    public boolean isLiquid() { Material m = getType(); return m == Material.WATER || m == Material.LAVA; }
    /** No collision shape: air, liquids, plants, signs, cobweb and the like. */
    public boolean isPassable() { return !getType().isCollidable(); }

    /** A snapshot of the block: a Chest, another Container, or a plain state. */
    public BlockState getState() {
        Material m = getType();
        String n = m.name();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new Chest(this);
        if (n.endsWith("SHULKER_BOX")) return new Container(this, InventoryType.SHULKER_BOX);
        switch (m) {
            case BARREL, HOPPER, DISPENSER, DROPPER, FURNACE, BLAST_FURNACE, SMOKER:
                return new Container(this, InventoryType.valueOf(n));
            case BREWING_STAND:
                return new Container(this, InventoryType.BREWING);
            default:
                break;
        }
        return new CraftBlockState(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((y << 24) ^ x ^ (z << 12)) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "CraftBlock{pos=" + x + "," + y + "," + z + ",type=" + getType().name().toLowerCase(Locale.ROOT)
                + ",world=" + world.getName() + "}";
    }
}
