// Stand-in for PacketEvents: the base of packet listeners, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.event;

public abstract class PacketListenerAbstract {
    private final PacketListenerPriority priority;

    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() {
        return priority;
    }

    /** Called on the network thread for every client packet. */
    public void onPacketReceive(PacketReceiveEvent event) {
    }
}
