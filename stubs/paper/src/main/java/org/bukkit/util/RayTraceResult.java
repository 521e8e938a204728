// Stand-in for the Paper API: org.bukkit.util.RayTraceResult, written for Sentinel's checks.
package org.bukkit.util;

/** Where a ray trace hit. */
public class RayTraceResult {
    private final Vector hitPosition;

    public RayTraceResult(Vector hitPosition) {
        this.hitPosition = hitPosition.clone();
    }

    public Vector getHitPosition() { return hitPosition.clone(); }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + "]";
    }
}
