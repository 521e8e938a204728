// Stand-in for the Paper API: org.bukkit.event.player.PlayerQuitEvent, written from Sentinel's calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player left; the quit message (legacy text, null for none) is broadcast afterwards. */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() { return quitMessage; }
    public void setQuitMessage(String quitMessage) { this.quitMessage = quitMessage; }
    public Component quitMessage() { return quitMessage == null ? null : Component.text(ChatColor.stripColor(quitMessage)); }
    public void quitMessage(Component message) { quitMessage = message == null ? null : PlainTextComponentSerializer.plainText().serialize(message); }
}
