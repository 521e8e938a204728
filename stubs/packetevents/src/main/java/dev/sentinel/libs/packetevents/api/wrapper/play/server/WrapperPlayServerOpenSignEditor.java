// Stand-in for PacketEvents: the server opening the sign editor on a client, written from Sentinel's calls. The
// host records it with the fields position, front (true: the front face).
package dev.sentinel.libs.packetevents.api.wrapper.play.server;

import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType;
import dev.sentinel.libs.packetevents.api.util.Vector3i;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

public class WrapperPlayServerOpenSignEditor extends PacketWrapper {
    public WrapperPlayServerOpenSignEditor(Vector3i position, boolean front) {
        super(PacketType.Play.Server.OPEN_SIGN_EDITOR);
        write("position", position);
        write("front", front);
    }
}
