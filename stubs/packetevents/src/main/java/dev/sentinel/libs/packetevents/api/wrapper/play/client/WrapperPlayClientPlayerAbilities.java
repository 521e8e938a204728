// Stand-in for PacketEvents: the abilities a client reports, written from Sentinel's calls. Field: flying.
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerAbilities extends PacketWrapper {
    private final boolean flying;

    public WrapperPlayClientPlayerAbilities(PacketReceiveEvent event) {
        super(event);
        flying = readBoolean("flying");
    }

    public boolean isFlying() {
        return flying;
    }
}
