// Stand-in for PacketEvents: the block entity type constants, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.api.protocol.world.blockentity;

public final class BlockEntityTypes {
    public static final BlockEntityType SIGN = new BlockEntityType("minecraft:sign");

    private BlockEntityTypes() {
    }
}
