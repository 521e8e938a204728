// Stand-in for PacketEvents: a block position, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.util;

public final class Vector3i {
    private final int x;
    private final int y;
    private final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
