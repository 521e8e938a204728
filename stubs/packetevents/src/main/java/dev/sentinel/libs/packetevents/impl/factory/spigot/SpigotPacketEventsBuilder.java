// Stand-in for PacketEvents: the factory of the library instance for a Bukkit plug-in, written from Sentinel's calls.
package dev.sentinel.libs.packetevents.impl.factory.spigot;

import dev.sentinel.libs.packetevents.api.PacketEventsAPI;

import org.bukkit.plugin.Plugin;

public final class SpigotPacketEventsBuilder {
    private SpigotPacketEventsBuilder() {
    }

    public static PacketEventsAPI build(Plugin plugin) {
        return new PacketEventsAPI(plugin);
    }
}
