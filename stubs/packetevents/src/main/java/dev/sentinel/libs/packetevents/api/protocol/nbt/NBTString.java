// Stand-in for PacketEvents: a string tag, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.protocol.nbt;

public class NBTString extends NBT {
    private final String value;

    public NBTString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return quote(value);
    }
}
