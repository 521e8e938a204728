package dev.sentinel.world;

import dev.sentinel.Sentinel;
import dev.sentinel.store.RecordStore;
import dev.sentinel.util.Msg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Logs what players take from and put into containers (chests, barrels, shulkers, furnaces, …)
 * by diffing the container's contents between open and close.
 *
 * <p>Only accesses made while this listener is active are logged; earlier history is not
 * recoverable.
 */
public class ContainerLogger implements Listener {

    private final Sentinel plugin;

    /** the state a player saw when they opened a container */
    private record Session(String world, int x, int y, int z, String container, ItemStack[] before) {}

    /**
     * One open session per player UUID. A second open before a close replaces the first session,
     * so only the last container opened is diffed.
     */
    private final Map<UUID, Session> open = new ConcurrentHashMap<>();

    public ContainerLogger(Sentinel plugin) {
        this.plugin = plugin;
    }

    /**
     * The config is read on every event, so toggling either flag takes effect without
     * re-registering. A missing record store disables logging.
     */
    private boolean enabled() {
        return plugin.getConfig().getBoolean("block-logger.enabled", true)
                && plugin.getConfig().getBoolean("block-logger.log-containers", true)
                && plugin.records() != null;
    }

    /** The block location behind an inventory — handles double chests, which have no single block. */
    private static Location locationOf(InventoryHolder holder) {
        // Any failure while resolving the block location is treated as "no block", and the open is
        // skipped.
        try {
            if (holder instanceof DoubleChest dc) return dc.getLocation();
            if (!(holder instanceof BlockState bs)) return null;
            return bs.getLocation();
        } catch (Throwable t) {
            return null;
        }
    }

    private static String containerName(InventoryHolder holder) {
        // Double chests always log as "chest". Block containers use the material key without its
        // namespace, such as "barrel".
        if (holder instanceof DoubleChest) return "chest";
        if (holder instanceof BlockState bs) return bs.getType().getKey().getKey();
        return "container";
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!enabled()) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        Inventory inv = e.getView().getTopInventory();
        InventoryHolder holder = inv.getHolder();
        if (holder == null) return;                       // virtual inventory, no block behind it
        Location l = locationOf(holder);
        if (l == null || l.getWorld() == null) return;

        String world = l.getWorld().getName();
        int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
        String container = containerName(holder);

        // an "open" with no diff afterwards still says someone looked
        plugin.records().recordContainer(p.getUniqueId(), p.getName(), world, x, y, z, container,
                "open", null, 0);

        // Caps tracked sessions at 4096. Past the cap, the "open" row is still written, but that
        // access produces no take/place rows on close.
        if (open.size() < 4096) {
            // Each stack is copied at open (the inventory hands out its live stacks) so the
            // close-time diff compares against what the player first saw.
            open.put(p.getUniqueId(), new Session(world, x, y, z, container, java.util.Arrays.stream(
                    inv.getContents()).map(it -> it == null ? null : it.clone()).toArray(ItemStack[]::new)));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        // The session is removed before the enabled check, so disabling logging mid-session still
        // drops it.
        Session s = open.remove(p.getUniqueId());
        if (s == null || !enabled()) return;

        ItemStack[] after = e.getInventory().getContents();
        // The diff compares per-material totals, not slots. Rearranging items inside a container
        // logs nothing, and stacks differing only in meta count as the same item. Example: before
        // 10 dirt and 5 stone, after 3 dirt, 5 stone and 2 sand, gives "take 7 dirt" and "place 2
        // sand".
        Map<String, Integer> before = tally(s.before());
        Map<String, Integer> nowMap = tally(after);

        // union of item keys
        Set<String> keys = new HashSet<>(before.keySet());
        keys.addAll(nowMap.keySet());

        for (String key : keys) {
            int diff = nowMap.getOrDefault(key, 0) - before.getOrDefault(key, 0);
            if (diff == 0) continue;
            plugin.records().recordContainer(p.getUniqueId(), p.getName(),
                    s.world(), s.x(), s.y(), s.z(), s.container(),
                    diff < 0 ? "take" : "place",  // negative = removed (taken), positive = added (placed)
                    key, Math.abs(diff));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Quitting discards an open session without logging a diff.
        open.remove(e.getPlayer().getUniqueId());
    }

    private static Map<String, Integer> tally(ItemStack[] items) {
        Map<String, Integer> m = new HashMap<>();
        for (ItemStack it : items) {
            // Empty slots may be null or air. Both are skipped.
            if (it == null || it.getType().isAir()) continue;
            m.merge(it.getType().getKey().getKey(), it.getAmount(), Integer::sum);
        }
        return m;
    }

    /** Shows the latest 20 logged entries for the container at the given block. */
    public void show(CommandSender to, String world, int x, int y, int z) {
        List<RecordStore.ContainerEntry> history = plugin.records().lookupContainer(world, x, y, z, 20);
        Msg.send(to, "<dark_gray>———— <gradient:#9b46ff:#5e8bff><bold>Container log</bold></gradient> <dark_gray>————");
        if (history.isEmpty()) {
            Msg.send(to, "<dark_gray>No logged activity for this container.");
            return;
        }
        long now = System.currentTimeMillis();
        for (RecordStore.ContainerEntry en : history) Msg.send(to, line(en, now));
    }

    public static String line(RecordStore.ContainerEntry en, long now) {
        String who = en.name() == null ? "<dark_gray>(unknown)</dark_gray>" : "<white>" + esc(en.name()) + "</white>";
        String verb = switch (en.action()) {
            case "open" -> "<yellow>opened</yellow> <gray>the " + esc(en.container()) + "</gray>";
            case "take" -> "<red>took</red> <aqua>" + en.amount() + "x " + esc(en.item()) + "</aqua>";
            case "place" -> "<green>put in</green> <aqua>" + en.amount() + "x " + esc(en.item()) + "</aqua>";
            default -> esc(en.action());
        };
        return "<dark_gray>· <gray>" + BlockLogger.ago(now - en.time()) + "</gray> " + who + " " + verb;
    }

    /**
     * Escapes "<" so player or item names cannot inject MiniMessage tags. Null is shown as "?".
     */
    private static String esc(String s) {
        return s == null ? "?" : s.replace("<", "\\<");
    }
}
