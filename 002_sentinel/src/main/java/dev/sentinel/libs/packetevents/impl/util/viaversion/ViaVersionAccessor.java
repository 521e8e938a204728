/*
 * Contract for reading the protocol version of a Player or User and the classes of its connection
 * and its decode and encode handlers; UNKNOWN_PROTOCOL_VERSION holds -1.
 */
package dev.sentinel.libs.packetevents.impl.util.viaversion;

import dev.sentinel.libs.packetevents.api.protocol.player.User;

import org.bukkit.entity.Player;
import org.jspecify.annotations.NullMarked;

@NullMarked
public interface ViaVersionAccessor {
    int UNKNOWN_PROTOCOL_VERSION = -1;

    int getProtocolVersion(Player player);

    int getProtocolVersion(User user);

    Class<?> getUserConnectionClass();

    Class<?> getBukkitDecodeHandlerClass();

    Class<?> getBukkitEncodeHandlerClass();
}
