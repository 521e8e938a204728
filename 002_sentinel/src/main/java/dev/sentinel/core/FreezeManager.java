package dev.sentinel.core;

import dev.sentinel.Sentinel;
import dev.sentinel.util.Msg;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Server-side /freeze. The frozen set lives in memory only, so a restart
 * un-freezes everyone; logging out also clears the freeze and alerts staff.
 */
public class FreezeManager implements Listener {

    private final Sentinel plugin;
    /**
     * This set is in memory only, so frozen state is lost on restart.
     */
    private final Set<UUID> frozen = new HashSet<>();

    public FreezeManager(Sentinel plugin) {
        this.plugin = plugin;
    }

    /** @return true if now frozen, false if now unfrozen */
    public boolean toggle(Player target) {
        if (frozen.remove(target.getUniqueId())) return false;
        frozen.add(target.getUniqueId());
        Msg.send(target, Msg.msg("frozen"));
        return true;
    }

    public boolean isFrozen(UUID uuid) {
        return frozen.contains(uuid);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        if (!frozen.contains(e.getPlayer().getUniqueId())) return;
        // allow pure rotation (head turn); block any actual positional change
        if (e.getFrom().distanceSquared(e.getTo()) < 1e-4) return;
        // Resetting to the from-location also reverts any rotation made in the same move.
        e.setTo(e.getFrom());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (frozen.remove(e.getPlayer().getUniqueId())) {
            // Sent with opt-out ignored, so staff with alerts off still see this.
            plugin.alerts().broadcast("<red>" + e.getPlayer().getName() + " logged out while frozen!</red>", true);
        }
    }
}
