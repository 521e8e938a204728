package dev.sentinel.api.event;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Describes a violation recorded by Sentinel for a player.
 */
public final class SentinelViolationEvent extends Event implements Cancellable {

    /**
     * Each event class keeps one HandlerList. The instance method and the static getHandlerList
     * must return this same object, because Bukkit registers listeners through the static method.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    // --- Immutable data about the violation. ---
    private final Player player;
    private final String checkId;
    private final String detail;
    private final double rawViolationLevel;
    private final double effectiveViolationLevel;
    private final double weightedViolationLevel;
    private final double currentCheckViolationLevel;
    private final double projectedCheckViolationLevel;
    private final double currentSuspicion;
    private final double projectedSuspicion;

    /**
     * This is the only mutable field and it starts false. The listener chain can flip it. What a
     * cancelled event leads to depends on the code that fires it.
     */
    private boolean cancelled;

    /**
     * @param player                    the player who violated
     * @param checkId                   the check identifier
     * @param detail                    human-readable description of the violation
     * @param rawViolationLevel         raw VL increase as supplied by the check
     * @param effectiveViolationLevel   effective VL increase
     * @param weightedViolationLevel    weighted VL increase
     * @param currentCheckViolationLevel current per-player VL in this check (before the increment)
     * @param projectedCheckViolationLevel per-player VL in this check after the increment
     * @param currentSuspicion          total per-player suspicion before the increment
     * @param projectedSuspicion        total per-player suspicion after the increment
     */
    public SentinelViolationEvent(Player player, String checkId, String detail,
                                   double rawViolationLevel, double effectiveViolationLevel,
                                   double weightedViolationLevel, double currentCheckViolationLevel,
                                   double projectedCheckViolationLevel, double currentSuspicion,
                                   double projectedSuspicion) {
        // Unlike SentinelAlertEvent, the player is required here, so getPlayer never returns null.
        this.player = Objects.requireNonNull(player, "player");
        this.checkId = Objects.requireNonNull(checkId, "checkId");
        this.detail = Objects.requireNonNull(detail, "detail");
        // These are primitives, so there is no "unknown" state. Nothing is range-checked, and NaN
        // or negative values are stored as given.
        this.rawViolationLevel = rawViolationLevel;
        this.effectiveViolationLevel = effectiveViolationLevel;
        this.weightedViolationLevel = weightedViolationLevel;
        this.currentCheckViolationLevel = currentCheckViolationLevel;
        // The projected values are taken as passed in. Nothing here computes them from the current
        // values plus an increment or checks that they agree.
        this.projectedCheckViolationLevel = projectedCheckViolationLevel;
        this.currentSuspicion = currentSuspicion;
        this.projectedSuspicion = projectedSuspicion;
    }

    /**
     * @return the player who triggered the violation (never {@code null})
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * @return the check identifier
     */
    public String getCheckId() {
        return checkId;
    }

    /**
     * @return the human-readable detail describing what triggered the check
     */
    public String getDetail() {
        return detail;
    }

    /**
     * @return the raw VL increase as supplied by the check
     */
    public double getRawViolationLevel() {
        return rawViolationLevel;
    }

    /**
     * @return the effective VL increase
     */
    public double getEffectiveViolationLevel() {
        return effectiveViolationLevel;
    }

    /**
     * @return the weighted VL increase
     */
    public double getWeightedViolationLevel() {
        return weightedViolationLevel;
    }

    /**
     * @return the per-check VL for this player before the violation was applied
     */
    public double getCurrentCheckViolationLevel() {
        return currentCheckViolationLevel;
    }

    /**
     * @return the per-check VL for this player after the violation was applied
     */
    public double getProjectedCheckViolationLevel() {
        return projectedCheckViolationLevel;
    }

    /**
     * @return total per-player suspicion before the violation was applied
     */
    public double getCurrentSuspicion() {
        return currentSuspicion;
    }

    /**
     * @return total per-player suspicion after the violation was applied
     */
    public double getProjectedSuspicion() {
        return projectedSuspicion;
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
