// Stand-in for PacketEvents: the static holder of the library instance, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api;

public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI instance) {
        api = instance;
    }

    /** The instance set last, or null before {@link #setAPI}. */
    public static PacketEventsAPI getAPI() {
        return api;
    }
}
