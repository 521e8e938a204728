// Stand-in for PacketEvents: a custom payload a client sends in the play phase, written from Sentinel's calls.
// Fields: channel, data (a byte[] or a text taken as UTF-8; none means an empty payload).
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

public class WrapperPlayClientPluginMessage extends PacketWrapper {
    private final String channelName;
    private final byte[] data;

    public WrapperPlayClientPluginMessage(PacketReceiveEvent event) {
        super(event);
        channelName = readString("channel");
        data = has("data") ? readBytes("data") : new byte[0];
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
