package dev.sentinel.packet;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.GameMode;

/**
 * Per-player state of the packet checks in {@link PacketEngine}.
 *
 * <p>The plain fields are read and written only on the packet thread that
 * serves the player's connection. The Bukkit lifecycle hooks (main thread)
 * touch the state only through {@link #gameMode}, {@link #requestResync} and
 * {@link #grantVelocityGrace}, which are safe across threads. All times are
 * monotonic milliseconds ({@code System.nanoTime() / 1e6}).
 */
class PacketState {

    /** Rotation samples kept for the aim analysis. Holds more than the default
     *  {@code packet.aim-analyzer.min-samples} (30), so the analysis can run. */
    static final int ROTATION_SAMPLES = 64;

    /** Game mode as the main thread last saw it. */
    volatile GameMode gameMode;

    long lastSwingTime;
    long lastMovementTime;
    long lastFlyingTime;
    long lastAttackTime;

    // BlinkA
    boolean blinkPrimed;
    long blinkBurstStart;
    int blinkBurstCount;
    long blinkSilenceMs;

    // BadPacketsD
    boolean hasLastPos;
    double lastX;
    double lastY;
    double lastZ;

    // TimerB
    double timerBalance;

    // Aim analysis: absolute yaw change between consecutive rotations, newest
    // overwriting the oldest once full. rotCount = samples held.
    final double[] yawDeltas = new double[ROTATION_SAMPLES];
    int rotCount;
    private int rotNext;
    private boolean hasLastYaw;
    private float lastYaw;

    /** Start of the last teleport/join/respawn/world change (0 = none). */
    private volatile long resyncAt;
    private final AtomicBoolean resyncRequested = new AtomicBoolean();
    /** End of the grace window granted by the last server velocity. */
    private volatile long velocityGraceUntil;

    /**
     * Called on the main thread when the server moved the player (join,
     * teleport, respawn, world change). The teleport grace starts now; the
     * movement history is reset by the packet thread at its next packet.
     */
    void requestResync(long nowMs) {
        resyncAt = nowMs;
        resyncRequested.set(true);
    }

    /**
     * Applies a pending resync on the packet thread: the last position, the
     * timer reference and balance and a primed blink burst no longer describe
     * where the player is.
     */
    void consumeRequestedResync() {
        if (!resyncRequested.getAndSet(false)) {
            return;
        }
        hasLastPos = false;
        lastFlyingTime = 0L;
        timerBalance = 0;
        blinkPrimed = false;
        blinkBurstCount = 0;
    }

    boolean inTeleportGrace(long now, long graceMs) {
        long at = resyncAt;
        return at != 0L && now - at < graceMs;
    }

    void grantVelocityGrace(long now, long graceMs) {
        velocityGraceUntil = Math.max(velocityGraceUntil, now + graceMs);
    }

    boolean inVelocityGrace(long now) {
        return now < velocityGraceUntil;
    }

    /** Records the yaw change since the previous rotation. Only yaw feeds the
     *  aim analysis; pitch is not sampled. */
    void pushRotation(float yaw, float pitch) {
        if (hasLastYaw) {
            yawDeltas[rotNext] = Math.abs(yaw - lastYaw);
            rotNext = (rotNext + 1) % yawDeltas.length;
            if (rotCount < yawDeltas.length) {
                rotCount++;
            }
        }
        lastYaw = yaw;
        hasLastYaw = true;
    }
}
