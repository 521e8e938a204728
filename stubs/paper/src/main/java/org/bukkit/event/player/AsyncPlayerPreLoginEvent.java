// Stand-in for the Paper API: org.bukkit.event.player.AsyncPlayerPreLoginEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player is logging in (fired off the main thread); disallow refuses the login with a message. */
public class AsyncPlayerPreLoginEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final InetAddress ipAddress;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress ipAddress, UUID uniqueId) {
        super(true);
        this.name = name;
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public InetAddress getAddress() { return ipAddress; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public void kickMessage(Component message) { this.message = message == null ? Component.empty() : message; }
    /** The kick message as text. */
    public String getKickMessage() { return PlainTextComponentSerializer.plainText().serialize(message); }
    /**
     * Wraps the string as literal text and reads it back as plain text, while Paper converts both
     * ways with legacy section codes, so colour codes are not parsed here.
     */
    public void setKickMessage(String message) { kickMessage(Component.text(message == null ? "" : message)); }

    public void disallow(Result result, String message) {
        this.result = result;
        setKickMessage(message);
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        kickMessage(message);
    }
}
