// Stand-in for PacketEvents: the packet type constants, written from Sentinel's calls: the client packets Sentinel
// compares against, the four movement packets WrapperPlayClientPlayerFlying recognises, and the two server packets
// Sentinel sends (their type is what the host records).
package dev.sentinel.libs.packetevents.api.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            ANIMATION,
            CHAT_MESSAGE,
            CHAT_SESSION_UPDATE,
            CREATIVE_INVENTORY_ACTION,
            EDIT_BOOK,
            HELD_ITEM_CHANGE,
            INTERACT_ENTITY,
            PLAYER_ABILITIES,
            PLAYER_FLYING,
            PLAYER_POSITION,
            PLAYER_POSITION_AND_ROTATION,
            PLAYER_ROTATION,
            PLUGIN_MESSAGE,
            UPDATE_SIGN
        }

        public enum Server implements PacketTypeCommon {
            BLOCK_ENTITY_DATA,
            OPEN_SIGN_EDITOR
        }
    }

    public static final class Configuration {
        private Configuration() {
        }

        public enum Client implements PacketTypeCommon {
            PLUGIN_MESSAGE
        }
    }
}
