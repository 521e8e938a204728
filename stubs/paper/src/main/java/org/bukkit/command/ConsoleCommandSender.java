// Stand-in for the Paper API: org.bukkit.command.ConsoleCommandSender, written from Sentinel's calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.standin.HostOutput;
import org.bukkit.standin.Permissions;

/** The server console: an operator whose messages print as plain text. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        HostOutput.println(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        HostOutput.println(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return Permissions.byDefault(name, true);
    }

    @Override
    public Server getServer() {
        return server;
    }
}
