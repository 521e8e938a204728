// Stand-in for the Paper API: org.bukkit.Server, written from Sentinel's calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.standin.HostOutput;

/** The running server: players, worlds, plug-ins, scheduler, commands and the console. */
public class Server {
    private final File worldContainer;
    private final Thread mainThread;
    private final Logger logger = HostOutput.logger("");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, Player> seen = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();
    private final Map<BanList.Type, BanList> banLists = new EnumMap<>(BanList.Type.class);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final long[] tickTimes = new long[100];
    private long tickCount;
    private boolean realtime;

    /** Host side: a server whose folder is worldContainer and whose main thread is mainThread; one world "world". */
    public Server(File worldContainer, Thread mainThread) {
        this.worldContainer = worldContainer;
        this.mainThread = mainThread;
        worlds.add(new World("world"));
    }

    public String getName() {
        return "Paper";
    }

    public Logger getLogger() {
        return logger;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // Returns a snapshot copy; Bukkit returns a live unmodifiable view that follows later
            // joins and quits.
            return List.copyOf(players.values());
        }
    }

    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    /** The player with this exact name, else the one whose name starts with it (shortest such name). */
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player who is online or has joined since the server started, or null. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player online = getPlayerExact(name);
        // Remembers only players seen since this server object was created; Paper also looks them
        // up in its saved profile cache from earlier runs.
        return online != null ? online : seen.get(name.toLowerCase(Locale.ROOT));
    }

    /** Host side: puts a joined player online. */
    public void addPlayer(Player player) {
        synchronized (players) {
            players.put(player.getUniqueId(), player);
        }
        seen.put(player.getName().toLowerCase(Locale.ROOT), player);
    }

    /** Host side: fires PlayerQuitEvent, takes the player offline and shows the quit message. */
    public void removePlayer(Player player) {
        synchronized (players) {
            if (players.get(player.getUniqueId()) != player) return;
        }
        PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
        pluginManager.callEvent(event);
        synchronized (players) {
            players.remove(player.getUniqueId());
        }
        String message = event.getQuitMessage();
        if (message != null) broadcastLegacy(message);
    }

    /** Host side: a legacy-text message to every online player and the console. */
    public void broadcastLegacy(String message) {
        for (Player p : getOnlinePlayers()) p.sendMessage(message);
        console.sendMessage(message);
    }

    /**
     * Sends to every online player without the broadcast permission check Bukkit applies to users,
     * and always counts the console as one extra recipient.
     */
    public int broadcast(Component message) {
        Collection<? extends Player> online = getOnlinePlayers();
        for (Player p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size() + 1;
    }

    public List<World> getWorlds() {
        // Returns an immutable copy, whereas Bukkit hands back a fresh ArrayList the caller may
        // modify.
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    /** A setting from server.properties in the server folder, as a server reads it; def without the file or key. */
    private String serverProperty(String key, String def) {
        java.util.Properties props = new java.util.Properties();
        try (java.io.Reader in = new java.io.FileReader(new File(worldContainer, "server.properties"))) {
            props.load(in);
        } catch (java.io.IOException e) {
            return def;
        }
        return props.getProperty(key, def).trim();
    }

    /** online-mode from server.properties; without it, offline. */
    public boolean getOnlineMode() {
        // Treats a missing file or key as offline mode, whereas a real server defaults online-mode
        // to true; the file is also re-read on each call rather than loaded once at startup.
        return Boolean.parseBoolean(serverProperty("online-mode", "false"));
    }

    /** max-players from server.properties (20 without it). */
    public int getMaxPlayers() {
        // Re-reads server.properties on every call, so edits to the file show at once, while a
        // real server loads it at startup.
        return Integer.parseInt(serverProperty("max-players", "20"));
    }

    public synchronized BanList getBanList(BanList.Type type) {
        return banLists.computeIfAbsent(type, t -> new BanList());
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    /** Block data from "minecraft:name[prop=value,...]". */
    public BlockData createBlockData(String data) {
        int bracket = data.indexOf('[');
        Material material = Material.matchMaterial(bracket < 0 ? data : data.substring(0, bracket));
        if (material == null) throw new IllegalArgumentException("Could not parse data: " + data);
        return material.createBlockData(bracket < 0 ? null : data.substring(bracket));
    }

    /** Ticks per second over the last 100 ticks when ticking in real time (at most 20); 20 under hand-stepped ticks. */
    public synchronized double[] getTPS() {
        // Reports the same figure over at most the last 100 ticks in all three slots, where Paper
        // gives separate 1-, 5- and 15-minute averages.
        double tps = 20.0;
        if (realtime && tickCount >= 2) {
            int n = (int) Math.min(tickCount, tickTimes.length);
            long oldest = tickTimes[(int) ((tickCount - n) % tickTimes.length)];
            long newest = tickTimes[(int) ((tickCount - 1) % tickTimes.length)];
            double seconds = (newest - oldest) / 1e9;
            if (seconds > 0) tps = Math.min(20.0, (n - 1) / seconds);
        }
        return new double[] {tps, tps, tps};
    }

    /** Host side: whether ticks follow the wall clock (the console) rather than a test's hand. */
    public synchronized void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    /** Host side: one server tick on the main thread. */
    public void tick() {
        synchronized (this) {
            tickTimes[(int) (tickCount++ % tickTimes.length)] = System.nanoTime();
        }
        scheduler.mainThreadHeartbeat();
    }

    // ---- commands ----

    /** Host side: registers a plug-in's plugin.yml commands under name, aliases and "plugin:name". */
    public void registerCommands(JavaPlugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            String name = e.getKey();
            Map<String, Object> props = e.getValue();
            if (name.contains(":")) {
                logger.severe("Could not load command " + name + " for plugin " + plugin.getName() + ": Illegal Characters");
                continue;
            }
            PluginCommand command = new PluginCommand(name, plugin);
            if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
            List<String> aliases = new ArrayList<>();
            Object a = props.get("aliases");
            if (a instanceof List<?> list) list.forEach(x -> aliases.add(x.toString()));
            else if (a != null) aliases.add(a.toString());
            aliases.removeIf(x -> x.contains(":"));
            if (props.get("permission") != null) command.setPermission(props.get("permission").toString());
            if (props.get("permission-message") != null) command.setPermissionMessage(props.get("permission-message").toString());
            String label = name.toLowerCase(Locale.ROOT);
            knownCommands.put(prefix + ":" + label, command);
            knownCommands.putIfAbsent(label, command);
            for (String alias : aliases) {
                knownCommands.put(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
                knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT)) instanceof PluginCommand pc ? pc : null;
    }

    /** Runs a command line (no leading '/') for the sender on the main thread; false when unknown or failed. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Command Dispatched Async: " + commandLine);
        String[] args = commandLine.split(" ");
        String label = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        Command target = knownCommands.get(label);
        if (target == null) {
            sender.sendMessage(sender instanceof ConsoleCommandSender
                    ? "Unknown command. Type \"help\" for help." : "Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
            return true;
        } catch (CommandException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return false;
        }
    }

    /** Completions of a partial command line: labels when no space yet, else the command's completer; null if none. */
    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            List<String> labels = new ArrayList<>();
            String typed = cmdLine.toLowerCase(Locale.ROOT);
            knownCommands.forEach((label, command) -> {
                if (label.startsWith(typed) && command.testPermissionSilent(sender)) labels.add(label);
            });
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = cmdLine.substring(0, space).toLowerCase(Locale.ROOT);
        Command target = knownCommands.get(label);
        if (target == null || !target.testPermissionSilent(sender)) return null;
        try {
            return target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
            return null;
        }
    }
}
