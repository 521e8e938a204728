package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Flags players whose move-packet rate exceeds the server TPS by more than
 * the configured max-tps-ratio, once a sufficient sample window exists.
 */
public class TimerCheck extends Check {

    private static final double MIN_WINDOW_SECONDS = 8.0;  // need meaningful sample
    /**
     * Timer skips the first 12 s after join, on top of the general grace.
     */
    private static final long   JOIN_IMMUNITY_MS   = 12_000L;

    public TimerCheck(SentinelAI plugin) {
        super(plugin, "Timer", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.CREATIVE ||
                player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);

        // Global grace (join/teleport/etc)
        if (p.isInGrace()) return;

        // Timer-specific join immunity
        long msSinceJoin = System.currentTimeMillis() - p.getJoinTime();
        if (msSinceJoin < JOIN_IMMUNITY_MS) return;

        // Timestamps are recorded only after both immunities, so the sample window starts after
        // them.
        p.recordMoveTimestamp();

        double windowSeconds = p.getMoveWindowSeconds();
        if (windowSeconds < MIN_WINDOW_SECONDS) return;

        double moveTPS    = p.getMoveTPS();
        // Capped at 20, so a higher reported TPS never raises the limit.
        double serverTPS  = Math.min(20.0, plugin.getTpsMonitor().getTPS());
        double maxRatio   = cfgDouble("max-tps-ratio", 1.4);
        // At 20 TPS and the default 1.4 ratio, the limit is 28 moves per second. A flag needs
        // confidence 0.30, i.e. more than 30.4.
        double limit      = serverTPS * maxRatio;

        if (moveTPS > limit) {
            // Confidence: how far above the limit, scaled by 8
            double conf = Math.min(1.0, (moveTPS - limit) / 8.0);
            if (conf >= 0.30) {
                flag(player,
                        String.format("Timer[%.1f tps]", moveTPS),
                        conf);
            }
        }
    }
}
