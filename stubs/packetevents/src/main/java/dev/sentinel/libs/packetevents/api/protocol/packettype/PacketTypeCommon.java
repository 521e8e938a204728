// Stand-in for PacketEvents: the common type of every packet type constant, written from Sentinel's calls (compared
// with == only).
package dev.sentinel.libs.packetevents.api.protocol.packettype;

public interface PacketTypeCommon {
}
