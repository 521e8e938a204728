// Stand-in for PacketEvents: a player interacting with an entity, written from Sentinel's calls. Fields: entityId
// (the target), action (an InteractAction or its name).
package dev.sentinel.libs.packetevents.api.wrapper.play.client;

import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

public class WrapperPlayClientInteractEntity extends PacketWrapper {
    /** The three kinds of use the protocol carries. */
    public enum InteractAction {
        INTERACT,
        ATTACK,
        INTERACT_AT
    }

    private final int entityId;
    private final InteractAction action;

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        super(event);
        entityId = readInt("entityId");
        action = readEnum(InteractAction.class, "action");
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }
}
