/*
 * Flags possible item duplication in two report-only ways. On pickup, a stack whose material is in
 * the high-value set gets a hidden stamp in its persistent data: a random id, the picker's name
 * and the pickup time. The stamp is also written to the evidence log. On container open, the time
 * between a player's opens is tracked in the shared `recycle` map, and an alert is broadcast and
 * logged once enough quick reopens come in a row. Toggles and thresholds are read from the config
 * on every event; the material set is read once, at construction.
 */
package dev.sentinel.world;

import dev.sentinel.Sentinel;
import dev.sentinel.util.Json;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Heuristics for item duplication.
 *
 * <p>Two signals, both report-only:
 *
 * <ol>
 *   <li><b>Watermarking</b> — valuable items are stamped with a hidden id + whoever picked
 *       them up, and the stamp is written to the evidence log.</li>
 *   <li><b>Container churn</b> — rapidly reopening containers is broadcast as an alert
 *       and logged for a human to review.</li>
 * </ol>
 */
public class DupeWatch implements Listener {

    private final Sentinel plugin;
    private final NamespacedKey wmKey;
    /**
     * Filled only in the constructor, so later edits to the configured list take effect only when
     * a new instance is built.
     */
    private final Set<Material> highValue;

    /** player -> {lastOpen, streakCount} for container-churn detection */
    private final Map<UUID, long[]> recycle = new HashMap<>();

    public DupeWatch(Sentinel plugin) {
        this.plugin = plugin;
        // The stamp lives under this plugin's namespace with the path "wm". A stack carrying that
        // key counts as already stamped.
        this.wmKey = new NamespacedKey(plugin, "wm");
        this.highValue = EnumSet.noneOf(Material.class);
        for (String name : plugin.getConfig().getStringList("dupe.high-value-items")) {
            // Names that `matchMaterial` can't resolve give null and are dropped without a
            // warning.
            Material m = Material.matchMaterial(name);
            if (m != null) highValue.add(m);
        }
        // This also applies when every configured name failed to match, not only when the list is
        // empty.
        if (highValue.isEmpty()) {
            highValue.addAll(EnumSet.of(Material.NETHERITE_INGOT, Material.NETHERITE_BLOCK,
                    Material.NETHERITE_SCRAP, Material.ELYTRA, Material.TOTEM_OF_UNDYING,
                    Material.ENCHANTED_GOLDEN_APPLE));
        }
    }

    /** Stamp valuable items with who picked them up. Items outside the high-value set are left alone. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent e) {
        if (!plugin.getConfig().getBoolean("dupe.watermark", true)) return;
        if (!(e.getEntity() instanceof Player p)) return;
        ItemStack stack = e.getItem().getItemStack();
        if (!highValue.contains(stack.getType())) return;
        watermark(p, stack);
    }

    private void watermark(Player p, ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        // Stacks with no meta, such as air, cannot carry a stamp and are skipped.
        if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The first stamp is never overwritten, so it keeps naming the first player who picked up
        // that stack.
        if (pdc.has(wmKey, PersistentDataType.STRING)) return; // already stamped
        String wm = UUID.randomUUID().toString();
        // The stored value has the form id|playerName|epochMillis. Only the id is repeated in the
        // evidence entry.
        pdc.set(wmKey, PersistentDataType.STRING, wm + "|" + p.getName() + "|" + System.currentTimeMillis());
        // `getItemMeta` hands back a copy, so the change must be written back or the stamp is
        // lost.
        stack.setItemMeta(meta);

        // record so unknown watermarks can be traced back later
        plugin.evidence().log(p.getUniqueId(), new Json()
                .put("time", System.currentTimeMillis()).put("player", p.getName())
                .put("check", "dupe-watermark")
                .put("detail", "stamped " + stack.getType() + " x" + stack.getAmount() + " wm=" + wm)
                .toString());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!plugin.getConfig().getBoolean("dupe.container-watch", true)) return;
        if (!(e.getPlayer() instanceof Player p)) return;

        long now = System.currentTimeMillis();
        long threshold = plugin.getConfig().getLong("dupe.container-recycle-ms", 250);
        int alertCount = plugin.getConfig().getInt("dupe.container-recycle-count", 4);

        // Holds {time of last open in epoch millis, streak}. It starts at {0, 0}, so a player's
        // first open always takes the else branch.
        long[] rec = recycle.computeIfAbsent(p.getUniqueId(), k -> new long[]{0, 0});
        // With 250 ms and count 4, opens at 0, 100, 200, 300 and 400 ms raise the streak to 1, 2,
        // 3 and 4. The fifth open, which is the fourth quick reopen, fires the alert.
        if (now - rec[0] < threshold) {
            rec[1]++;
            if (rec[1] >= alertCount) {
                // Resetting here means a steady burst alerts once per alertCount quick reopens,
                // not on every open after that.
                rec[1] = 0;
                plugin.alerts().broadcast("<yellow>[dupe?]</yellow> <white>" + p.getName()
                        + "</white> <gray>is rapidly recycling a container (possible dupe timing)."
                        + " Review with</gray> <white>/ac logs " + p.getName() + "</white>", false);
                plugin.evidence().log(p.getUniqueId(), new Json()
                        .put("time", now).put("player", p.getName())
                        .put("check", "dupe-container-recycle")
                        .put("detail", "reopened container within " + threshold + "ms repeatedly")
                        .toString());
            }
        } else {
            // One slow gap ends the streak, so only back-to-back quick reopens count.
            rec[1] = 0;
        }
        // Updated on every open, so the threshold measures the gap between consecutive opens.
        rec[0] = now;
    }
}
