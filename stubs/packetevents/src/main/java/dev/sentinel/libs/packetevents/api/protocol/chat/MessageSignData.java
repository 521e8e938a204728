// Stand-in for PacketEvents: the signing data of a chat message, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.protocol.chat;

public class MessageSignData {
    private final SaltSignature saltSignature;

    public MessageSignData(SaltSignature saltSignature) {
        this.saltSignature = saltSignature;
    }

    public SaltSignature getSaltSignature() {
        return saltSignature;
    }
}
