// Stand-in for the Paper server (host runtime): the facade tests and the console drive the server through.
package org.bukkit.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;
import io.papermc.paper.event.player.AsyncChatEvent;

/**
 * One server: {@link #start} makes it (the calling thread becomes its main thread), then plug-ins are loaded and
 * enabled, players join, chat and run commands, and ticks are stepped by hand ({@link #tick}).
 */
public final class Host {
    private static volatile Host current;

    private final Path workDir;
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private int nextPort = 50000;
    private boolean stopped;

    private Host(Path workDir) {
        this.workDir = workDir.toAbsolutePath();
        this.server = new Server(this.workDir.toFile(), Thread.currentThread());
    }

    /** A fresh server in workDir (plug-in folders under workDir/plugins); a still running earlier host is stopped. */
    public static Host start(Path workDir) {
        Host previous = current;
        if (previous != null) previous.stop();
        HandlerList.unregisterAll();
        Permissions.clear();
        Host host = new Host(workDir);
        Bukkit.setServer(host.server);
        current = host;
        return host;
    }

    public Server server() {
        return server;
    }

    public List<JavaPlugin> plugins() {
        return List.copyOf(plugins);
    }

    /** Loads a main class already on the class path (plugin.yml from its class loader), then calls onLoad. */
    public JavaPlugin load(Class<? extends JavaPlugin> main) {
        try {
            return loaded(JavaPluginLoader.loadPlugin(server, main));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads a plug-in jar (its plugin.yml and main class), then calls onLoad. */
    public JavaPlugin load(Path jar) {
        try {
            return loaded(JavaPluginLoader.loadPlugin(server, jar.toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JavaPlugin loaded(JavaPlugin plugin) {
        plugins.add(plugin);
        try {
            plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
            plugin.onLoad();
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, ex.getMessage() + " initializing "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
        }
        return plugin;
    }

    /** Registers the plug-in's commands and calls onEnable (a failing onEnable is logged and the plug-in disabled). */
    public void enable(JavaPlugin plugin) {
        server.getPluginManager().enablePlugin(plugin);
    }

    public Player join(String name) {
        return join(name, "127.0.0.1", null);
    }

    /**
     * A player connects as on an offline-mode server: AsyncPlayerPreLoginEvent (on this thread), the name ban list,
     * then the player is put online at the world spawn with its brand, a PlayerRegisterChannelEvent per channel,
     * PlayerSpawnLocationEvent and PlayerJoinEvent. Returns null (after printing "[kick name] reason") if refused.
     */
    public Player join(String name, String ip, String brand, String... channels) {
        Player old = server.getPlayerExact(name);
        if (old != null) old.kickPlayer("You logged in from another location");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        InetAddress address;
        try {
            address = InetAddress.getByName(ip == null ? "127.0.0.1" : ip);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an address: " + ip, e);
        }
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, address, uuid);
        server.getPluginManager().callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            HostOutput.println("[kick " + name + "] " + ChatColor.stripColor(pre.getKickMessage()));
            return null;
        }
        BanEntry ban = server.getBanList(BanList.Type.NAME).getBanEntry(name);
        if (ban == null) ban = server.getBanList(BanList.Type.IP).getBanEntry(address.getHostAddress());
        if (ban != null) {
            String reason = "You are banned from this server." + (ban.getReason() == null ? "" : "\nReason: " + ban.getReason());
            HostOutput.println("[kick " + name + "] " + ChatColor.stripColor(reason));
            return null;
        }
        Player player = new Player(name, uuid, new InetSocketAddress(address, nextPort++), server.getWorlds().get(0));
        server.addPlayer(player);
        if (brand != null) player.setClientBrandName(brand);
        for (String channel : channels) {
            player.addListeningPluginChannel(channel);
            server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(player, channel));
        }
        server.getPluginManager().callEvent(new PlayerSpawnLocationEvent(player, player.getLocation()));
        HostOutput.println(name + "[/" + address.getHostAddress() + ":" + (nextPort - 1) + "] logged in at ("
                + player.getWorld().getName() + ") " + player.getLocation().getX() + ", " + player.getLocation().getY()
                + ", " + player.getLocation().getZ());
        PlayerJoinEvent joinEvent = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        server.getPluginManager().callEvent(joinEvent);
        if (joinEvent.getJoinMessage() != null && player.isOnline()) server.broadcastLegacy(joinEvent.getJoinMessage());
        return player;
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    /** The player disconnects (PlayerQuitEvent). */
    public void quit(String name) {
        server.removePlayer(online(name));
    }

    /** Makes an online (or earlier seen) player an operator. */
    public void op(String name) {
        OfflinePlayer p = server.getOfflinePlayerIfCached(name);
        if (!(p instanceof Player player)) throw new IllegalArgumentException("That player does not exist: " + name);
        player.setOp(true);
        HostOutput.println("Made " + player.getName() + " a server operator");
    }

    /** The player runs a command line (leading '/' optional), permission checked as the command declares. */
    public void as(String name, String commandLine) {
        Player player = online(name);
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        HostOutput.println(player.getName() + " issued server command: /" + line);
        server.dispatchCommand(player, line);
    }

    /**
     * The player chats: AsyncPlayerChatEvent, then AsyncChatEvent (cancelled if the first was); unless cancelled,
     * "<name> text" goes to the recipients and the console.
     */
    public void chat(String name, String text) {
        Player player = online(name);
        Set<Player> recipients = new HashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text, recipients);
        server.getPluginManager().callEvent(legacy);
        AsyncChatEvent chat = new AsyncChatEvent(true, player, Component.text(legacy.getMessage()));
        chat.setCancelled(legacy.isCancelled());
        server.getPluginManager().callEvent(chat);
        if (chat.isCancelled()) return;
        String line = "<" + player.getName() + "> " + PlainTextComponentSerializer.plainText().serialize(chat.message());
        for (Player p : legacy.getRecipients()) p.sendMessage(line);
        HostOutput.println(line);
    }

    /** The console runs a command line. */
    public void console(String commandLine) {
        server.dispatchCommand(server.getConsoleSender(), commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
    }

    /** Completions for a partial line (leading '/' optional): command labels, or the command's tab completer. */
    public List<String> tabComplete(CommandSender sender, String partialLine) {
        List<String> result = server.tabComplete(sender, partialLine.startsWith("/") ? partialLine.substring(1) : partialLine);
        return result == null ? List.of() : result;
    }

    /** Runs n ticks: each runs the sync tasks due and starts the async ones due. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    /** Waits (at most 10 s) for the async tasks started so far and those they start. */
    public void drainAsync() {
        if (!server.getScheduler().drainAsync(10_000)) HostOutput.println("[WARNING] async tasks still running after 10 s");
    }

    /** Disables the plug-ins in reverse load order, cancels every task and stops the async pool. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(plugins.get(i));
        server.getScheduler().shutdown();
        if (current == this) current = null;
    }
}
