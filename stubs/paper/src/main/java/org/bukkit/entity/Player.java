// Stand-in for the Paper API: org.bukkit.entity.Player, written from Sentinel's calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.standin.HostOutput;
import org.bukkit.standin.Permissions;

/**
 * A connected player. Messages are kept (receivedMessages) and printed as "[to name] text"; permissions come from
 * host-set overrides, else the plug-ins' declared defaults for op/non-op. Client-side facts (brand, channels, ping,
 * movement flags) are set by the host through the setters marked "host side".
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final InetSocketAddress address;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Boolean> permissionOverrides = new ConcurrentHashMap<>();
    private final Set<String> channels = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private boolean op;
    private boolean connected = true;
    private String clientBrandName;
    private int ping;
    private int clientViewDistance = 10;
    private boolean sneaking, sprinting, flying, allowFlight;
    private float walkSpeed = 0.2f;
    private int foodLevel = 20;
    private float saturation = 5f;
    private int level;
    private float exp;

    public Player(String name, UUID uuid, InetSocketAddress address, World world) {
        super(EntityType.PLAYER, name, uuid, world.getSpawnLocation());
        this.address = address;
    }

    // ---- identity and connection ----

    public InetSocketAddress getAddress() { return address; }

    /** Online until kicked or removed from the server. */
    public boolean isOnline() {
        if (!connected) return false;
        Server server = Bukkit.getServer();
        return server == null || server.getPlayer(getUniqueId()) == this;
    }

    /** As on Paper: PlayerTeleportEvent first; a cancelled one leaves the player where they were. */
    @Override
    public boolean teleport(Location to) {
        if (to == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        callEvent(event);
        return !event.isCancelled() && moveTo(event.getTo());
    }

    public int getPing() { return ping;  }

    /** Host side: the round-trip time the client has, in ms. */
    public void setPing(int ping) { this.ping = ping; }

    public String getClientBrandName() { return clientBrandName; }

    /** Host side: the brand the client sent ("vanilla", "fabric", ...). */
    public void setClientBrandName(String brand) { clientBrandName = brand; }

    public Set<String> getListeningPluginChannels() {
        synchronized (channels) {
            return Set.copyOf(channels);
        }
    }

    /** Host side: the client registered a plug-in channel. */
    public void addListeningPluginChannel(String channel) { channels.add(channel); }

    public int getClientViewDistance() { return clientViewDistance; }

    // ---- permissions ----

    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    @Override
    public boolean hasPermission(String name) {
        Boolean set = permissionOverrides.get(name.toLowerCase(Locale.ROOT));
        return set != null ? set : Permissions.byDefault(name, isOp());
    }

    /** Host side: grants (true) or denies (false) a node for this player, above the defaults. */
    public void setPermission(String node, boolean value) { permissionOverrides.put(node.toLowerCase(Locale.ROOT), value); }

    // ---- messages and kicks ----

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private void receive(String plain) {
        received.add(plain);
        HostOutput.println("[to " + getName() + "] " + plain);
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) receive(ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) { receive(plain(message)); }

    /** Host side: the plain text of every message this player received, in order. */
    public List<String> receivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Prints "[kick name] reason", takes the player offline and has the server remove it (PlayerQuitEvent). */
    public void kick(Component message) { disconnect(message == null ? "" : plain(message)); }

    public void kickPlayer(String message) { disconnect(message == null ? "" : ChatColor.stripColor(message)); }

    private void disconnect(String reason) {
        if (!connected) return;
        HostOutput.println("[kick " + getName() + "] " + reason);
        connected = false;
        Server server = Bukkit.getServer();
        if (server != null) server.removePlayer(this);
    }

    // ---- state the client drives ----

    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneak) { sneaking = sneak; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean getAllowFlight() { return allowFlight; }

    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) flying = false;
    }

    public boolean isFlying() { return flying; }

    /** The swimming pose: sprinting in water, not riding anything. */
    @Override
    public boolean isSwimming() { return sprinting && isInWater() && !isInsideVehicle(); }

    public float getWalkSpeed() { return walkSpeed; }

    /** Fires PlayerGameModeChangeEvent; unless cancelled, changes the mode (creative/spectator may fly). */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null || mode == getGameMode()) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        callEvent(event);
        if (event.isCancelled()) return;
        super.setGameMode(mode);
        boolean mayFly = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        setAllowFlight(mayFly);
        if (mode == GameMode.SPECTATOR) flying = true;
    }

    @Override
    public double getEyeHeight() {
        return sneaking && !isSleeping() && !isGliding() && !isSwimming() ? 1.27 : super.getEyeHeight();
    }

    // ---- food and experience ----

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int value) { foodLevel = value; }
    public float getSaturation() { return saturation; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }

    public void setExp(float exp) {
        if (exp < 0 || exp > 1) throw new IllegalArgumentException("Experience progress must be between 0.0 and 1.0 (" + exp + ")");
        this.exp = exp;
    }

    // ---- what the client is shown ----

    /** Only the client would see the fake block, and the stand-in has none to show it to; the world is not changed. */
    public void sendBlockChange(Location loc, BlockData block) {
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        if (entity == this) return;
        synchronized (hidden) {
            hidden.computeIfAbsent(entity.getUniqueId(), k -> new HashSet<>()).add(plugin);
        }
    }

    /** Shows the entity again once every plug-in that hid it has shown it. */
    public void showEntity(Plugin plugin, Entity entity) {
        synchronized (hidden) {
            Set<Plugin> by = hidden.get(entity.getUniqueId());
            if (by == null) return;
            by.remove(plugin);
            if (by.isEmpty()) hidden.remove(entity.getUniqueId());
        }
    }

    public boolean canSee(Entity entity) {
        synchronized (hidden) {
            return !hidden.containsKey(entity.getUniqueId());
        }
    }

    public boolean canSee(Player player) { return canSee((Entity) player); }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + getName() + "}";
    }
}
