// Stand-in for the Paper API: org.bukkit.Location, written from Sentinel's calls.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/** A position with rotation in a world; mutating methods change this instance and return it. */
public class Location implements Cloneable {
    /**
     * Holds the world by a strong reference; Bukkit keeps it through a weak reference, and its
     * getWorld throws once that world is unloaded, which this stub never does.
     */
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setY(double y) { this.y = y; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public Location setYaw(float yaw) { this.yaw = yaw; return this; }
    public Location setPitch(float pitch) { this.pitch = pitch; return this; }
    public int getBlockX() { return locToBlock(x); }
    public int getBlockY() { return locToBlock(y); }
    public int getBlockZ() { return locToBlock(z); }

    public static int locToBlock(double loc) {
        return (int) Math.floor(loc);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    /** Unit vector the rotation points along (yaw 0 faces +z, pitch 90 faces down). */
    public Vector getDirection() {
        double ry = Math.toRadians(pitch), rx = Math.toRadians(yaw);
        double xz = Math.cos(ry);
        return new Vector(-xz * Math.sin(rx), -Math.sin(ry), xz * Math.cos(rx));
    }

    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location subtract(Vector v) { return add(-v.getX(), -v.getY(), -v.getZ()); }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    public double distanceSquared(Location o) {
        if (o == null) throw new IllegalArgumentException("Cannot measure distance to a null location");
        if (o.world == null || world == null) throw new IllegalArgumentException("Cannot measure distance to a null world");
        if (o.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
        }
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector toVector() { return new Vector(x, y, z); }

    /** Paper: the centre of the block this location is in. */
    public Location toCenterLocation() {
        return new Location(world, getBlockX() + 0.5, getBlockY() + 0.5, getBlockZ() + 0.5, yaw, pitch);
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location o)) return false;
        return Objects.equals(world, o.world)
                && Double.doubleToLongBits(x) == Double.doubleToLongBits(o.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(o.y)
                && Double.doubleToLongBits(z) == Double.doubleToLongBits(o.z)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(o.yaw)
                && Float.floatToIntBits(pitch) == Float.floatToIntBits(o.pitch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        // Prints the world's name, where Bukkit prints the world object's own toString.
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
