// Stand-in for PacketEvents: a byte tag, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.protocol.nbt;

public class NBTByte extends NBT {
    private final byte value;

    public NBTByte(byte value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
