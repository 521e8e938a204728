package dev.sentinel.command;

import dev.sentinel.Sentinel;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * {@code /sus} — a top-level shortcut for {@code /sentinel sus}; it simply
 * delegates to {@link SentinelCommand#sus}.
 */
public class SusCommand implements CommandExecutor {

    private final SentinelCommand root;

    public SusCommand(Sentinel plugin) {
        // Builds its own SentinelCommand so /sus reuses the exact sus() logic of /sentinel sus.
        this.root = new SentinelCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        root.sus(sender);
        // Always true, so Bukkit never prints the command's usage text, whatever the arguments.
        return true;
    }
}
