// Stand-in for PacketEvents: listener priorities, written from Sentinel's calls. Listeners run in this order.
package dev.sentinel.libs.packetevents.api.event;

public enum PacketListenerPriority {
    NORMAL,
    /** Runs last; observes the outcome. */
    MONITOR
}
