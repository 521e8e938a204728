// Stand-in for PacketEvents: the server sending a block entity's data, written from Sentinel's calls. The host
// records it with the fields position, type, nbt.
package dev.sentinel.libs.packetevents.api.wrapper.play.server;

import dev.sentinel.libs.packetevents.api.protocol.nbt.NBTCompound;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType;
import dev.sentinel.libs.packetevents.api.protocol.world.blockentity.BlockEntityType;
import dev.sentinel.libs.packetevents.api.util.Vector3i;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

public class WrapperPlayServerBlockEntityData extends PacketWrapper {
    public WrapperPlayServerBlockEntityData(Vector3i position, BlockEntityType type, NBTCompound nbt) {
        super(PacketType.Play.Server.BLOCK_ENTITY_DATA);
        write("position", position);
        write("type", type);
        write("nbt", nbt);
    }
}
