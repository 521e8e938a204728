// Stand-in for PacketEvents: the server manager type, written from the bundled fragment that implements it
// (impl/impl/netty/manager/server/ServerManagerAbstract). Nothing in Sentinel asks the library for one.
package dev.sentinel.libs.packetevents.api.manager.server;

public interface ServerManager {
    ServerVersion getVersion();
}
