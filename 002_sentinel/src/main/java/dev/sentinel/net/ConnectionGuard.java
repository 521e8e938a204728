package dev.sentinel.net;

import dev.sentinel.Sentinel;

import java.net.InetAddress;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Connection-level hook, registered in every tier: the one place that sees a joining player's
 * address. For every login the server lets through it stores the address as the player's last IP
 * in the record store ({@code /ac lookup}, {@code /ac export}) and hands the join to
 * {@code AltWatch}, which links accounts sharing an address ({@code /ac alts}, staff/Discord ALT
 * notices).
 *
 * <p>Runs on the async pre-login thread, so the blocking alt lookup never touches the main thread.
 */
public final class ConnectionGuard implements Listener {

    private final Sentinel plugin;

    public ConnectionGuard(Sentinel plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR, so the ban check (HIGHEST) has already decided: a refused login is not a visit and
     * leaves the record and the alt links untouched.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        if (e.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        InetAddress address = e.getAddress();
        // No address (or "unknown") gives no IP; AltWatch skips such joins on its own.
        String ip = address == null ? null : address.getHostAddress();
        if (plugin.records() != null) {
            plugin.records().recordSeen(e.getUniqueId(), e.getName(), ip, null);
        }
        plugin.altWatch().onPreLogin(e.getUniqueId(), e.getName(), ip);
    }
}
