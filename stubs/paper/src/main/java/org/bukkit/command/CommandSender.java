// Stand-in for the Paper API: org.bukkit.command.CommandSender, written from Sentinel's calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

/** Who runs a command: the console or a player. sendMessage(Component) comes from Audience. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    boolean hasPermission(String name);

    Server getServer();
}
