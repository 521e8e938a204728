// Stand-in for PacketEvents: a block entity type, written from Sentinel's calls (BlockEntityTypes.SIGN).
package dev.sentinel.libs.packetevents.api.protocol.world.blockentity;

public final class BlockEntityType {
    private final String name;

    BlockEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
