/*
 * Returns a player's ping directly from the Bukkit Player API.
 */
package dev.sentinel.libs.packetevents.impl.util;

import org.bukkit.entity.Player;

public class PlayerPingAccessorModern {
    public static int getPing(Player player) {
        return player.getPing();
    }
}
