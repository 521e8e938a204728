// Stand-in for PacketEvents: the hotbar slot a client selects, written from Sentinel's calls. Field: slot.
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

public class WrapperPlayClientHeldItemChange extends PacketWrapper {
    private final int slot;

    public WrapperPlayClientHeldItemChange(PacketReceiveEvent event) {
        super(event);
        slot = readInt("slot");
    }

    public int getSlot() {
        return slot;
    }
}
