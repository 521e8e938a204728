// Stand-in for the Paper API: org.bukkit.event.player.PlayerJoinEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player joined; the join message (legacy text, null for none) is broadcast afterwards. */
public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private String joinMessage;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() { return joinMessage; }
    public void setJoinMessage(String joinMessage) { this.joinMessage = joinMessage; }
    public Component joinMessage() { return joinMessage == null ? null : Component.text(ChatColor.stripColor(joinMessage)); }
    public void joinMessage(Component message) { joinMessage = message == null ? null : PlainTextComponentSerializer.plainText().serialize(message); }
}
