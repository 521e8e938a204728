// Stand-in for PacketEvents: the server version type, named by the bundled fragment ServerManagerAbstract. No
// version constant is read anywhere in Sentinel, so none is listed.
package dev.sentinel.libs.packetevents.api.manager.server;

public enum ServerVersion {
}
