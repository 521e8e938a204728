// Stand-in for PacketEvents: the library settings, written from Sentinel's calls. The stand-in never contacts an
// update server, whatever the setting says; it only keeps the value.
package dev.sentinel.libs.packetevents.api.settings;

public class PacketEventsSettings {
    private volatile boolean checkForUpdates = true;

    public PacketEventsSettings checkForUpdates(boolean value) {
        this.checkForUpdates = value;
        return this;
    }
}
