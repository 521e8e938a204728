package dev.sentinel.checks.movement;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Blink: movement held back and released in one burst. A move that arrives after a long silence
 * and covers more ground than one move can is the released backlog.
 */
public class BlinkCheck extends Check {

    /** Milliseconds per server tick: a held move counts as one packet per tick of silence. */
    private static final long TICK_MS = 50;

    public BlinkCheck(SentinelAI plugin) {
        super(plugin, "Blink", CheckCategory.MOVEMENT);
    }

    public void onMove(PlayerMoveEvent event) {
        if (!isEnabled()) return;
        Player player = event.getPlayer();
        PlayerProfile p = plugin.getProfileManager().getProfile(player);

        long now = System.currentTimeMillis();
        long last = p.getLastPacketTime();
        // Stored before any early return, so the next move measures its gap from this one.
        p.setLastPacketTime(now);
        if (last == 0 || SpeedCheck.isExempt(player) || p.isInGrace()) return;

        long gap = now - last;
        p.setHeldPackets((int) (gap / TICK_MS));
        if (gap < cfgInt("min-gap-ms", 1000)) return;

        double dist = event.getFrom().distance(event.getTo());
        // A sprint-jump covers about 0.6 blocks a move; a burst covers the whole held path.
        double maxDist = cfgDouble("max-burst-distance", 2.0) + p.getPingLeniency();
        if (dist > maxDist) {
            // Example: 4 blocks against 2 gives 0.5 + 0.5 = 1.0.
            double conf = Math.min(1.0, 0.5 + (dist - maxDist) / 4.0);
            flagAndPrevent(player, String.format("Blink[%.1fb after %dms,held=%d]",
                    dist, gap, p.getHeldPackets()), conf, true);
            event.setCancelled(true);
        }
    }
}
