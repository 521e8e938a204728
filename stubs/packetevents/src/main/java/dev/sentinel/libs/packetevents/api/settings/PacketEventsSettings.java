// Stand-in for PacketEvents: the library settings, written from Sentinel's calls. The stand-in never contacts an
// update server, whatever the setting says, so the value is not kept.
package dev.sentinel.libs.packetevents.api.settings;

public class PacketEventsSettings {
    public PacketEventsSettings checkForUpdates(boolean value) {
        return this;
    }
}
