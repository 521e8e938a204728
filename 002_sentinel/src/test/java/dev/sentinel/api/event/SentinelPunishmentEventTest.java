/*
 * Registers a listener for the plug-in's punishment event and pushes a player's suspicion past the
 * kick threshold. The event must carry the action and the score. Cancelling it must keep the
 * player online with no kick recorded, while an uncancelled event kicks the player and records one
 * kick.
 */
package dev.sentinel.api.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.sentinel.Harness;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SentinelPunishmentEventTest {

    @TempDir Path dir;

    /**
     * Records every punishment event it receives and sets its cancelled state from the cancel
     * field, so one listener can veto first and allow later.
     */
    public static final class Veto implements Listener {
        final List<SentinelPunishmentEvent> seen = new ArrayList<>();
        boolean cancel = true;

        @EventHandler
        public void on(SentinelPunishmentEvent e) {
            seen.add(e);
            e.setCancelled(cancel);
        }
    }

    @Test
    void addOnsSeeTheAutomaticKickAndCanStopIt() {
        Harness h = Harness.start(dir);
        try {
            Veto veto = new Veto();
            h.plugin.getServer().getPluginManager().registerEvents(veto, h.plugin);
            Player p = h.join("Steve");
            // The kick is carried out on a later tick, so the server ticks before the event list
            // is read.
            h.plugin.suspicion().violation("speed-a", 1.0, p, "x", 60); // past the kick threshold (55)
            h.host.tick(2);
            assertEquals(1, veto.seen.size());
            SentinelPunishmentEvent e = veto.seen.get(0);
            assertEquals(SentinelPunishmentEvent.Action.KICK, e.getAction());
            assertEquals(60.0, e.getSuspicion(), 1e-9);
            // A kick has no expiry, which the event reports as 0.
            assertEquals(0L, e.getExpiresAtEpochMillis());
            assertNotNull(h.plugin.getServer().getPlayerExact("Steve"), "cancelled kick keeps the player online");
            assertEquals(0, h.plugin.bans().history(p.getUniqueId(), "kick"));

            veto.cancel = false;
            // One more point keeps suspicion above 55 (61 with no decay), so the kick is attempted
            // again and now goes through.
            h.plugin.suspicion().violation("speed-a", 1.0, p, "y", 1);
            h.host.tick(2);
            assertEquals(2, veto.seen.size());
            assertNull(h.plugin.getServer().getPlayerExact("Steve"));
            assertEquals(1, h.plugin.bans().history(p.getUniqueId(), "kick"));
        } finally {
            h.stop();
        }
    }
}
