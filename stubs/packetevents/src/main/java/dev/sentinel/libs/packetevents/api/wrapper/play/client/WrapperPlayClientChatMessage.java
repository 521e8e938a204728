// Stand-in for PacketEvents: a chat message a client sends, written from Sentinel's calls. Field: signature (a
// byte[] or a text taken as UTF-8); a message without one is unsigned.
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.protocol.chat.MessageSignData;
import dev.sentinel.libs.packetevents.api.protocol.chat.SaltSignature;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

import java.util.Optional;

public class WrapperPlayClientChatMessage extends PacketWrapper {
    private final Optional<MessageSignData> messageSignData;

    public WrapperPlayClientChatMessage(PacketReceiveEvent event) {
        super(event);
        messageSignData = has("signature")
                ? Optional.of(new MessageSignData(new SaltSignature(readBytes("signature"))))
                : Optional.empty();
    }

    public Optional<MessageSignData> getMessageSignData() {
        return messageSignData;
    }
}
