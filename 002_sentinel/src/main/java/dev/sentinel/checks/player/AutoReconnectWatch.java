package dev.sentinel.checks.player;

import dev.sentinel.Sentinel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Records a rejoin within fast-reconnect.window-seconds of leaving as a "fast-reconnect" history
 * entry (shown by /sentinel history). Record-only: it never flags or punishes.
 */
public class AutoReconnectWatch implements Listener {

    private final Sentinel plugin;
    /** player -> when they last left; kept here because PlayerData is dropped on quit. */
    private final Map<UUID, Long> lastQuit = new ConcurrentHashMap<>();

    public AutoReconnectWatch(Sentinel plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        long now = System.currentTimeMillis();
        lastQuit.values().removeIf(t -> now - t > windowMs());
        lastQuit.put(e.getPlayer().getUniqueId(), now);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        Long left = lastQuit.remove(id);
        if (left != null && System.currentTimeMillis() - left <= windowMs()) {
            plugin.bans().incrementHistory(id, "fast-reconnect");
        }
    }

    private long windowMs() {
        return plugin.getConfig().getLong("fast-reconnect.window-seconds", 5) * 1000L;
    }
}
