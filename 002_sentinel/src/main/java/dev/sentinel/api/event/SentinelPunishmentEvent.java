package dev.sentinel.api.event;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired on the main thread just before Sentinel applies an automatic punishment. Cancelling it
 * stops the punishment and everything recorded with it (history, appeal code, broadcast).
 */
public final class SentinelPunishmentEvent extends Event implements Cancellable {

    /** What Sentinel is about to do. */
    public enum Action {
        KICK,
        TEMPBAN,
        BAN
    }

    /**
     * Each event class keeps one HandlerList. The instance method and the static getHandlerList
     * must return this same object, because Bukkit registers listeners through the static method.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Action action;
    private final String reason;
    private final double suspicion;
    private final long expiresAtEpochMillis;

    private boolean cancelled;

    /**
     * @param player               the player about to be punished
     * @param action               kick, tempban or ban
     * @param reason               the reason shown to the player and staff
     * @param suspicion            the player's suspicion score at this moment
     * @param expiresAtEpochMillis when a tempban ends; 0 for a kick and for a permanent ban
     */
    public SentinelPunishmentEvent(Player player, Action action, String reason,
                                   double suspicion, long expiresAtEpochMillis) {
        this.player = Objects.requireNonNull(player, "player");
        this.action = Objects.requireNonNull(action, "action");
        this.reason = Objects.requireNonNull(reason, "reason");
        this.suspicion = suspicion;
        this.expiresAtEpochMillis = expiresAtEpochMillis;
    }

    /**
     * @return the player about to be punished (never {@code null})
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * @return the punishment about to be applied
     */
    public Action getAction() {
        return action;
    }

    /**
     * @return the punishment reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @return the player's suspicion score when the punishment was decided
     */
    public double getSuspicion() {
        return suspicion;
    }

    /**
     * @return the tempban's end in epoch milliseconds, or 0 for a kick or a permanent ban
     */
    public long getExpiresAtEpochMillis() {
        return expiresAtEpochMillis;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * @return the shared {@link HandlerList} for registration through the Bukkit API
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
