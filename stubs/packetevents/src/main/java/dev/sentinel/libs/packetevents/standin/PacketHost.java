// Stand-in for PacketEvents: the host side, how the stand-in server and tests put a client packet on a player's
// connection and read what the plug-in sent. Not a PacketEvents type.
package dev.sentinel.libs.packetevents.standin;

import dev.sentinel.libs.packetevents.api.PacketEvents;
import dev.sentinel.libs.packetevents.api.PacketEventsAPI;
import dev.sentinel.libs.packetevents.api.event.PacketReceiveEvent;
import dev.sentinel.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.sentinel.libs.packetevents.api.protocol.player.User;
import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

public final class PacketHost {
    private PacketHost() {
    }

    /**
     * The player's client sends a packet: it passes through the registered packet listeners on the network thread
     * and the call returns when they are done.
     *
     * @param fields the packet's fields as name/value pairs, e.g. {@code "x", 0.5, "y", 65.0, "z", 0.5}
     * @return true if a listener cancelled the packet
     */
    public static boolean receive(Player player, PacketTypeCommon type, Object... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(String.valueOf(fields[i]), fields[i + 1]);
        }
        return receive(new User(player.getUniqueId(), player.getEntityId()), type, map);
    }

    /** A packet on a connection whose player need not have joined yet (e.g. the configuration phase). */
    public static boolean receive(User user, PacketTypeCommon type, Map<String, ?> fields) {
        PacketEventsAPI api = PacketEvents.getAPI();
        return api != null && api.receive(new PacketReceiveEvent(user, type, fields));
    }

    /** The packets the plug-in sent to the player so far, oldest first. */
    public static List<PacketWrapper> sent(Player player) {
        PacketEventsAPI api = PacketEvents.getAPI();
        return api == null ? List.of() : api.getPlayerManager().getSentPackets(player.getUniqueId());
    }
}
