// Stand-in for PacketEvents: the signature a signed chat message carries, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.protocol.chat;

public class SaltSignature {
    private final byte[] signature;

    public SaltSignature(byte[] signature) {
        this.signature = signature;
    }

    public byte[] getSignature() {
        return signature;
    }
}
