// Stand-in for PacketEvents: sending packets to players, written from Sentinel's calls. The host's part: each packet
// sent to an online player is kept per player, in order, for tests to read, and shown on the console as
// "[packet to <name>] <type> <field>=<value> ...".
package dev.sentinel.libs.packetevents.api.manager.player;

import dev.sentinel.libs.packetevents.api.wrapper.PacketWrapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.standin.HostOutput;

public class PlayerManager {
    private final Map<UUID, List<PacketWrapper>> sent = new ConcurrentHashMap<>();

    public void sendPacket(Object player, PacketWrapper packet) {
        Player p = (Player) player;
        if (!p.isOnline()) {
            return; // the connection is gone
        }
        sent.computeIfAbsent(p.getUniqueId(), k -> new CopyOnWriteArrayList<>()).add(packet);
        HostOutput.println("[packet to " + p.getName() + "] " + packet);
    }

    /** Host side: the packets sent to the player so far, oldest first. */
    public List<PacketWrapper> getSentPackets(UUID player) {
        List<PacketWrapper> l = sent.get(player);
        return l == null ? List.of() : List.copyOf(l);
    }
}
