// Stand-in for the Paper API: org.bukkit.Bukkit, written from Sentinel's calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.standin.HostOutput;

/** Static access to the running server. */
public final class Bukkit {
    private static volatile Server server;
    private static final Logger FALLBACK = HostOutput.logger("");

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Host side: the server the static methods talk to (a new host replaces the old one). */
    public static void setServer(Server server) {
        // Replaces any earlier server, whereas Bukkit refuses a second setServer call with an
        // exception.
        Bukkit.server = server;
    }

    public static Logger getLogger() {
        Server s = server;
        // Falls back to a host logger while no server is set, where Bukkit would fail for want of
        // a server.
        return s != null ? s.getLogger() : FALLBACK;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static BanList getBanList(BanList.Type type) {
        return server.getBanList(type);
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static BlockData createBlockData(String data) {
        return server.createBlockData(data);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public static boolean isPrimaryThread() {
        Server s = server;
        // Gives false while no server is set, where Bukkit would throw.
        return s != null && s.isPrimaryThread();
    }
}
