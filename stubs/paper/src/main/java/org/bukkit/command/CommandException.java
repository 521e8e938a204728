// Stand-in for the Paper API: org.bukkit.command.CommandException, written from Sentinel's calls.
package org.bukkit.command;

/** Wraps what a command's executor or tab completer threw. */
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
