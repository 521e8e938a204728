// Stand-in for PacketEvents: a custom payload a client sends in the configuration phase (before play), written from
// Sentinel's calls. It reads as the play-phase payload does (WrapperPlayClientPluginMessage).
package dev.sentinel.libs.packetevents.api.wrapper.configuration.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPluginMessage;

public class WrapperConfigClientPluginMessage extends WrapperPlayClientPluginMessage {
    public WrapperConfigClientPluginMessage(PacketReceiveEvent event) {
        super(event);
    }
}
