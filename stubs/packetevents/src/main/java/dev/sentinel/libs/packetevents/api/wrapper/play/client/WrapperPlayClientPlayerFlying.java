// Stand-in for PacketEvents: the four movement packets, written from Sentinel's calls. The packet type says what
// changed (PLAYER_POSITION: x y z; PLAYER_ROTATION: yaw pitch; PLAYER_POSITION_AND_ROTATION: both; PLAYER_FLYING:
// neither); the changed values are the fields x, y, z, yaw, pitch.
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketType;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.sentinel.libs.packetevents.api.protocol.world.Location;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

/**
 * Builds a movement packet's location from the packet type alone, leaving absent values at zero;
 * no on-ground flag is read, unlike PacketEvents, whose wrapper also reports it.
 */
public class WrapperPlayClientPlayerFlying extends PacketWrapper {
    private final boolean positionChanged;
    private final boolean rotationChanged;
    private final Location location;

    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        super(event);
        PacketTypeCommon type = event.getPacketType();
        positionChanged = type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
        rotationChanged = type == PacketType.Play.Client.PLAYER_ROTATION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
        location = new Location(
                positionChanged ? readDouble("x") : 0, positionChanged ? readDouble("y") : 0,
                positionChanged ? readDouble("z") : 0,
                rotationChanged ? readFloat("yaw") : 0f, rotationChanged ? readFloat("pitch") : 0f);
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING
                || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                || type == PacketType.Play.Client.PLAYER_ROTATION;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }

    public Location getLocation() {
        return location;
    }
}
