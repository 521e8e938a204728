// Stand-in for PacketEvents: the player behind a connection, written from Sentinel's calls. The host makes one from
// the player's UUID and entity id (a connection that has not joined yet may have entity id 0).
package dev.sentinel.libs.packetevents.api.protocol.player;

import java.util.UUID;

public class User {
    private final UUID uuid;
    private final int entityId;

    public User(UUID uuid, int entityId) {
        this.uuid = uuid;
        this.entityId = entityId;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getEntityId() {
        return entityId;
    }
}
