// Stand-in for the Paper API: org.bukkit.util.Vector, written from Sentinel's calls.
package org.bukkit.util;

/** A mutable 3D vector; arithmetic changes this instance and returns it. */
public class Vector implements Cloneable {
    private static final double EPSILON = 0.000001;
    protected double x, y, z;

    public Vector() { }

    public Vector(int x, int y, int z) { this((double) x, y, z); }


    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }

    public double distanceSquared(Vector o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    public static Vector getMinimum(Vector a, Vector b) {
        return new Vector(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    public static Vector getMaximum(Vector a, Vector b) {
        return new Vector(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public float angle(Vector o) {
        double d = dot(o) / (length() * o.length());
        return (float) Math.acos(Math.max(-1, Math.min(1, d)));
    }

    public Vector normalize() {
        double len = length();
        x /= len; y /= len; z /= len;
        return this;
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Unlike Bukkit, which also requires both objects to be of the same class, this stub
        // treats a Vector subclass with close components as equal.
        if (!(obj instanceof Vector o)) return false;
        return Math.abs(x - o.x) < EPSILON && Math.abs(y - o.y) < EPSILON && Math.abs(z - o.z) < EPSILON;
    }

    @Override
    public int hashCode() {
        int h = 7;
        h = 79 * h + Long.hashCode(Double.doubleToLongBits(x));
        h = 79 * h + Long.hashCode(Double.doubleToLongBits(y));
        return 79 * h + Long.hashCode(Double.doubleToLongBits(z));
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
