// Stand-in for PacketEvents: a client packet arriving for a connection, written from Sentinel's calls. The host
// builds it from the packet's type and its fields (name -> value); the wrappers read the fields back.
package dev.sentinel.libs.packetevents.api.event;

import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.sentinel.libs.packetevents.api.protocol.player.User;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PacketReceiveEvent {
    private final User user;
    private final PacketTypeCommon packetType;
    private final Map<String, Object> fields;
    private boolean cancelled;

    public PacketReceiveEvent(User user, PacketTypeCommon packetType, Map<String, ?> fields) {
        this.user = user;
        this.packetType = packetType;
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** The packet's fields as the connection read them. */
    public Map<String, Object> getFields() {
        return fields;
    }
}
