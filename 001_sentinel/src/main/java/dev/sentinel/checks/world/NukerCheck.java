/*
 * Counts each player's block breaks within the current server tick in a shared map that a
 * repeating task clears every tick. Too many breaks in one tick flags and cancels the break.
 * Otherwise the profile's breaks-per-second rate is only flagged above its maximum.
 */
package dev.sentinel.checks.world;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;

public class NukerCheck extends Check {

    // Blocks broken this tick
    private final Map<UUID, Integer> tickBreaks = new ConcurrentHashMap<>();

    /**
     * Each construction schedules its own timer, which first runs one tick later and then runs
     * every tick, emptying the counts for all players at once.
     */
    public NukerCheck(SentinelAI plugin) {
        super(plugin, "Nuker", CheckCategory.WORLD);
        // Reset counter every tick
        plugin.getServer().getScheduler().runTaskTimer(plugin,
            tickBreaks::clear, 1L, 1L);
    }

    public void onBreak(BlockBreakEvent event, Player player) {
        if (!isEnabled()) return;
        if (player.getGameMode() == GameMode.CREATIVE ||
            player.getGameMode() == GameMode.SPECTATOR) return;

        PlayerProfile p = plugin.getProfileManager().getProfile(player);
        if (p.isInGrace()) return;

        // merge stores 1 for the first break in a tick and returns the running total after adding
        // this break.
        int breaks = tickBreaks.merge(player.getUniqueId(), 1, Integer::sum);
        p.recordBlockBreak();

        double bps = p.getBreaksPerSecond();
        int maxPerTick = cfgInt("max-breaks-per-tick", 1);
        double maxBPS = cfgDouble("max-breaks-per-second", 20.0);

        // With the default maximum of 1, three breaks in one tick give (3 − 1) / 3 ≈ 0.67
        // confidence, and four or more give 1.0.
        if (breaks > maxPerTick) {
            double conf = Math.min(1.0, (breaks - maxPerTick) / 3.0);
            flagAndPrevent(player,
                String.format("Nuker[%d/tick]", breaks),
                conf, true);
            event.setCancelled(true);
        } else if (bps > maxBPS) {
            // Reached only when the per-tick limit holds: 25 bps over a maximum of 20 gives 0.5
            // confidence.
            double conf = Math.min(1.0, (bps - maxBPS) / 10.0);
            flag(player, String.format("Nuker[%.1f bps]", bps), conf);
        }
    }
}
