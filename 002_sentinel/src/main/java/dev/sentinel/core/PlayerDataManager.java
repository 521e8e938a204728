package dev.sentinel.core;

import dev.sentinel.Sentinel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

/**
 * Holds per-player data and keeps "last movement" state fresh so checks stay
 * accurate across teleports, respawns, and world changes.
 */
public class PlayerDataManager implements Listener {

    private final Sentinel plugin;
    private final Map<UUID, PlayerData> data = new ConcurrentHashMap<>();

    public PlayerDataManager(Sentinel plugin) {
        this.plugin = plugin;
    }

    public PlayerData get(Player player) {
        return data.computeIfAbsent(player.getUniqueId(), u -> new PlayerData(player));
    }

    public PlayerData getIfPresent(UUID uuid) {
        return data.get(uuid);
    }

    public Map<UUID, PlayerData> all() {
        return data;
    }

    /** Wipes a player's transient detection state. */
    public void reset(UUID uuid) {
        data.remove(uuid);
        if (plugin.setbacks() != null) {
            plugin.setbacks().forget(uuid);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (plugin.setbacks() != null) {
            plugin.setbacks().forget(player.getUniqueId());
        }
        data.put(player.getUniqueId(), new PlayerData(player));
        if (plugin.setbacks() != null) {
            plugin.setbacks().anchorAccepted(player, player.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        data.remove(id);
        if (plugin.setbacks() != null) {
            plugin.setbacks().forget(id);
        }
        if (plugin.testMode() != null) {
            plugin.testMode().clear(e.getPlayer().getUniqueId());
        }
        if (plugin.ai() != null) {
            plugin.ai().onQuit(e.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        PlayerData d = get(e.getPlayer());
        d.lastTeleport = System.currentTimeMillis();
        d.resetMovementPrediction(e.getTo());
        if (plugin.setbacks() != null) {
            plugin.setbacks().forgetAnchor(e.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) {
        PlayerData d = get(e.getPlayer());
        d.lastTeleport = System.currentTimeMillis();
        d.resetMovementPrediction(e.getRespawnLocation());
        if (plugin.setbacks() != null) {
            plugin.setbacks().forgetAnchor(e.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        PlayerData d = get(e.getPlayer());
        d.lastTeleport = System.currentTimeMillis();
        d.resetMovementPrediction(e.getPlayer().getLocation());
        if (plugin.setbacks() != null) {
            plugin.setbacks().forgetAnchor(e.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent e) {
        PlayerData d = get(e.getPlayer());
        if (e.isCancelled() || e.getTo() == null) {
            d.resetMovementPrediction();
            d.lastLocation = e.getFrom().clone();
            return;
        }

        if (!e.getFrom().getWorld().equals(e.getTo().getWorld())) {
            d.lastTeleport = System.currentTimeMillis();
            d.resetMovementPrediction(e.getTo());
            if (plugin.setbacks() != null) {
                plugin.setbacks().forgetAnchor(e.getPlayer().getUniqueId());
            }
            return;
        }

        d.lastLocation = e.getFrom().clone();
        if (plugin.setbacks() != null) {
            plugin.setbacks().anchorAccepted(e.getPlayer(), e.getFrom());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent e) {
        PlayerData d = get(e.getPlayer());
        d.lastVelocity = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRiptide(PlayerRiptideEvent e) {
        PlayerData d = get(e.getPlayer());
        d.lastRiptide = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockDamage(BlockDamageEvent e) {
        PlayerData d = get(e.getPlayer());
        d.recordDigStart(e.getBlock().getX(), e.getBlock().getY(), e.getBlock().getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        PlayerData d = get(p);
        // Any damage also counts as recent velocity for movement checks.
        d.lastDamageTaken = System.currentTimeMillis();
        d.lastVelocity = System.currentTimeMillis();
    }
}
