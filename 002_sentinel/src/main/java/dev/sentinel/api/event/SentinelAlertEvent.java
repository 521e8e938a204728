package dev.sentinel.api.event;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes an alert raised by Sentinel.
 *
 * <p>The {@link #getMiniMessage()} string may contain MiniMessage tags; serialize with your own
 * tooling if you need plain text.
 */
public final class SentinelAlertEvent extends Event {

    /**
     * Category of alert.
     */
    public enum Kind {
        VIOLATION,
        SHADOW,
        TEST,
        NOTIFICATION
    }

    /**
     * Each event class keeps one HandlerList. The instance method and the static getHandlerList
     * must return this same object, because Bukkit registers listeners through the static method.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    // --- Immutable context fields. ---
    private final Player player;
    private final Kind kind;
    private final String alertId;
    private final String detail;
    /**
     * Boxed Double so that null can mean "unknown" while 0.0 stays a real value. The getters turn
     * null into OptionalDouble.empty().
     */
    private final Double checkViolationLevel;
    private final Double totalSuspicion;
    private final String miniMessage;
    /**
     * This is a plain per-alert flag. The event only carries it and does not act on it.
     */
    private final boolean ignoringAlertOptOut;

    /**
     * @param player                 the player the alert refers to; may be {@code null}
     * @param kind                   the category of alert
     * @param alertId                the alert id
     * @param detail                 human-readable description
     * @param checkViolationLevel    violation level within the originating check, if known
     * @param totalSuspicion         total suspicion level, if known
     * @param miniMessage            the MiniMessage string of the alert
     * @param ignoringAlertOptOut    {@code true} if staff alert opt-out is ignored for this alert
     */
    public SentinelAlertEvent(Player player, Kind kind, String alertId, String detail,
                               Double checkViolationLevel, Double totalSuspicion,
                               String miniMessage, boolean ignoringAlertOptOut) {
        // The player is the only reference allowed to be null. A null kind, alertId, detail or
        // miniMessage throws NullPointerException naming the argument.
        this.player = player;
        this.kind = Objects.requireNonNull(kind, "kind");
        this.alertId = Objects.requireNonNull(alertId, "alertId");
        this.detail = Objects.requireNonNull(detail, "detail");
        this.checkViolationLevel = checkViolationLevel;
        this.totalSuspicion = totalSuspicion;
        this.miniMessage = Objects.requireNonNull(miniMessage, "miniMessage");
        this.ignoringAlertOptOut = ignoringAlertOptOut;
    }

    /**
     * @return the target player; may be {@code null}
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * @return the target player, if any
     */
    public Optional<Player> getPlayerOptional() {
        return Optional.ofNullable(player);
    }

    /**
     * @return the alert kind
     */
    public Kind getKind() {
        return kind;
    }

    /**
     * @return the alert id
     */
    public String getAlertId() {
        return alertId;
    }

    /**
     * @return the human-readable detail string
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @return the originating check's violation level, if present
     */
    public OptionalDouble getCheckViolationLevel() {
        return checkViolationLevel == null ? OptionalDouble.empty() : OptionalDouble.of(checkViolationLevel);
    }

    /**
     * @return the total per-player suspicion level at alert time, if present
     */
    public OptionalDouble getTotalSuspicion() {
        return totalSuspicion == null ? OptionalDouble.empty() : OptionalDouble.of(totalSuspicion);
    }

    /**
     * @return the MiniMessage string of the alert (never {@code null})
     */
    public String getMiniMessage() {
        return miniMessage;
    }

    /**
     * @return {@code true} if the staff opt-out flag is ignored for this alert
     */
    public boolean isIgnoringAlertOptOut() {
        return ignoringAlertOptOut;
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
