// Stand-in for the Paper API: org.bukkit.util.BoundingBox (axis-aligned box), written for Sentinel's checks.
package org.bukkit.util;

/** An axis-aligned box between two corners. */
public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }

    public Vector getMin() { return new Vector(minX, minY, minZ); }
    public Vector getMax() { return new Vector(maxX, maxY, maxZ); }

    public BoundingBox expand(double d) { return expand(d, d, d); }

    public BoundingBox expand(double x, double y, double z) {
        return resize(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    /** Where a ray from start along direction first enters this box within maxDistance, or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        // Unlike Bukkit, which rejects a zero-length direction and also reports the block face
        // that was hit, this stub does neither: a zero direction normalizes to NaN components
        // here, and the result carries only the hit position.
        Vector dir = direction.clone().normalize();
        double tMin = 0, tMax = maxDistance;
        double[] s = {start.getX(), start.getY(), start.getZ()}, d = {dir.getX(), dir.getY(), dir.getZ()};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-9) {
                if (s[i] < lo[i] || s[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - s[i]) / d[i], t2 = (hi[i] - s[i]) / d[i];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return null;
        }
        return new RayTraceResult(start.clone().add(dir.multiply(tMin)));
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
