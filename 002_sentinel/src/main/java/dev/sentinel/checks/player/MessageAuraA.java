package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.PlayerData;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * The time from each kill to the killer's next chat message (if within window-ms): the last
 * samples such gaps lying within max-spread-ms of each other flag, however long they are. A
 * person typing after a kill never hits the same millisecond count twice. Chat arrives off the
 * main thread, so the kill time and gaps are read and written under the gaps' lock.
 */
public class MessageAuraA extends Check {

    public MessageAuraA(Sentinel plugin) {
        super(plugin, "messageaura-a");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Player killer = e.getEntity().getKiller();
        if (killer == null || killer.equals(e.getEntity())) return;
        PlayerData d = data(killer);
        synchronized (d.messageAuraGaps) {
            d.lastKillMs = System.currentTimeMillis();
        }
    }

    // LOWEST: the gap is taken before other chat handlers spend time on the message.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent e) {
        Player p = e.getPlayer();
        PlayerData d = data(p);
        long now = System.currentTimeMillis(), min = Long.MAX_VALUE, max = 0;
        int samples = cfgI("samples", 4);
        synchronized (d.messageAuraGaps) {
            long gap = now - d.lastKillMs;
            if (d.lastKillMs == 0 || gap > cfgI("window-ms", 10_000)) return;
            d.lastKillMs = 0;
            d.messageAuraGaps.addLast(gap);
            while (d.messageAuraGaps.size() > samples) d.messageAuraGaps.removeFirst();
            if (d.messageAuraGaps.size() < samples) return;
            for (long g : d.messageAuraGaps) {
                min = Math.min(min, g);
                max = Math.max(max, g);
            }
            if (max - min > cfgI("max-spread-ms", 50)) return;
            d.messageAuraGaps.clear();
        }
        if (globallyExempt(p)) return;
        flag(p, String.format("chatted %d-%d ms after each of %d kills", min, max, samples), 1.0);
    }
}
