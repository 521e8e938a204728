/*
 * Tracks the distinct note blocks a player left-clicks in the current server tick, keyed by
 * FastBreakA's packed block key. The first time that count reaches exactly min-notes in a tick,
 * one chord is added to a running counter. Every chords chords raise a flag and reset the counter.
 */
package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Note blocks struck (left click): min-notes different ones in the same server tick make a
 * chord, which one attack key cannot play; chords such chords flag.
 */
public class NoteBotA extends Check {

    public NoteBotA(Sentinel plugin) {
        super(plugin, "notebot-a");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onStrike(PlayerInteractEvent e) {
        Block b = e.getClickedBlock();
        if (e.getAction() != Action.LEFT_CLICK_BLOCK || b == null || b.getType() != Material.NOTE_BLOCK) return;
        Player p = e.getPlayer();
        if (globallyExempt(p)) return;
        PlayerData d = data(p);
        long tick = plugin.ticks().currentTick();
        long key = FastBreakA.key(b);
        // Hits from earlier ticks are dropped, so the list only ever holds this tick's hits.
        d.noteBotHits.removeIf(h -> h[0] != tick);
        // Striking the same block again in one tick adds nothing.
        if (d.noteBotHits.stream().anyMatch(h -> h[1] == key)) return;
        d.noteBotHits.addLast(new long[]{tick, key});
        // The != test counts a chord only once per tick, when the size first reaches min-notes.
        // With the defaults, two distinct blocks struck in one tick make the first chord, and a
        // second such tick flags.
        if (d.noteBotHits.size() != cfgI("min-notes", 2) || ++d.noteBotChords < cfgI("chords", 2)) return;
        d.noteBotChords = 0;
        flag(p, cfgI("chords", 2) + " chords of " + cfgI("min-notes", 2) + "+ note blocks struck in one tick", 1.0);
    }
}
