/*
 * Builds three chest-style inventory screens for an admin: a grid of online players with their
 * violation levels, a per-check breakdown for one player, and a list of registered checks with
 * their enabled state. Each open method creates a fresh inventory, reads live data from the
 * plugin's profile manager, check registry and config, fills slots through makeItem or makeSkull,
 * and opens it for the admin. The only shared state is the plugin reference and the two fixed
 * title strings, and nothing here reacts to clicks.
 */
package dev.sentinel.gui;

import dev.sentinel.SentinelAI;
import dev.sentinel.models.PlayerProfile;
import dev.sentinel.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * In-game admin GUI panel, inventory-based.
 *
 * Pages:
 *  - Main panel: online players list + actions
 *  - Player detail: per-check violation breakdown
 *  - Checks panel: loaded checks and their status
 */
public class AdminPanel {

    /**
     * Colour codes are translated once when the class loads, so the constant already holds the
     * final coloured text the inventory is created with.
     */
    private static final String PANEL_TITLE = ColorUtil.c("&8⚔ &cSentinelAI &8— &fControl Panel");
    private static final String PLAYER_DETAIL_TITLE_PREFIX = ColorUtil.c("&8Player: &c");

    private final SentinelAI plugin;

    public AdminPanel(SentinelAI plugin) {
        this.plugin = plugin;
    }

    /**
     * Open the main admin panel showing all online players.
     */
    public void openMainPanel(Player admin) {
        // Fifty-four slots make six rows of nine: the first five rows hold player heads and the
        // sixth row holds controls.
        Inventory inv = Bukkit.createInventory(null, 54, PANEL_TITLE);

        // Bottom row border
        ItemStack border = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        // Slots 45 to 53 are filled with blank glass first; the buttons placed later overwrite 45,
        // 47, 49, 51 and 53, so glass remains only in 46, 48, 50 and 52.
        for (int i = 45; i < 54; i++) inv.setItem(i, border);

        // Populate online players
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        // At most 44 players get a head, in slots 0 to 43, in the order the server returns them;
        // anyone past that is not shown.
        for (int i = 0; i < Math.min(onlinePlayers.size(), 44); i++) {
            Player target = onlinePlayers.get(i);
            // Profiles are read once when the panel opens, so the lore is a snapshot and does not
            // change while the inventory stays open.
            PlayerProfile profile = plugin.getProfileManager().getProfile(target);
            double totalVl = profile.getTotalVL();
            String ping = target.getPing() + "ms";

            // Build lore
            List<String> lore = new ArrayList<>();
            lore.add(ColorUtil.c("&7Ping: &f" + ping));
            lore.add(ColorUtil.c("&7Total VL: &c" + totalVl));
            lore.add("");
            // Show every check with its VL
            profile.getAllVL().forEach((check, vl) ->
                lore.add(ColorUtil.c("  &7" + check + ": &c" + vl)));
            lore.add("");
            lore.add(ColorUtil.c("&eClick to view full history"));

            ItemStack head = makeSkull(target, lore);
            inv.setItem(i, head);
        }

        // Control buttons
        inv.setItem(45, makeItem(Material.EMERALD, "&aCheck Status",
            java.util.Arrays.asList("&7View enabled/disabled checks", "&eClick to toggle")));
        inv.setItem(47, makeItem(Material.COMPASS, "&bReload Config",
            java.util.Arrays.asList("&7Reloads config.yml", "&eClick to reload")));
        inv.setItem(49, makeItem(Material.BOOK, "&dViolation Log",
            java.util.Arrays.asList("&7Recent global detections", "&eClick to view")));
        inv.setItem(51, makeItem(Material.REDSTONE, "&cClear All VLs",
            java.util.Arrays.asList("&7Resets all player violations", "&cUse with caution!")));
        inv.setItem(53, makeItem(Material.BARRIER, "&7Close",
            java.util.Collections.singletonList("&7Close this panel")));

        admin.openInventory(inv);
    }

    /**
     * Open the detailed violation panel for a specific player.
     */
    public void openPlayerDetail(Player admin, Player target) {
        // The title is the fixed prefix followed by the target's name, so it differs for every
        // player viewed.
        String title = PLAYER_DETAIL_TITLE_PREFIX + target.getName();
        Inventory inv = Bukkit.createInventory(null, 54, title);

        PlayerProfile profile = plugin.getProfileManager().getProfile(target);

        // Player head in center
        List<String> headerLore = new ArrayList<>();
        headerLore.add(ColorUtil.c("&7UUID: &f" + target.getUniqueId()));
        headerLore.add(ColorUtil.c("&7Ping: &f" + target.getPing() + "ms"));
        headerLore.add(ColorUtil.c("&7Game Mode: &f" + target.getGameMode().name()));
        headerLore.add(ColorUtil.c("&7Total VL: &c" + profile.getTotalVL()));
        ItemStack head = makeSkull(target, headerLore);
        // Slot 4 is the middle of the nine-slot top row; the other top-row slots stay empty.
        inv.setItem(4, head);

        // Show each check with its VL and threshold
        int slot = 9;
        // Checks fill slots from 9 upward, one wool block each, in the iteration order of the
        // profile's violation map.
        for (java.util.Map.Entry<String, Double> entry : profile.getAllVL().entrySet()) {
            String check = entry.getKey();
            double vl = entry.getValue();
            // The threshold comes from the key checks.<lowercased check name>.threshold and falls
            // back to 10 when absent; a check named Speed reads checks.speed.threshold.
            int threshold = plugin.getConfig().getInt("checks." + check.toLowerCase() + ".threshold", 10);
            // Reaching the threshold already counts as at limit: with threshold 10, a VL of 10.0
            // gives red wool and "At Limit", while 9.5 gives yellow wool and "OK".
            Material mat = vl >= threshold ? Material.RED_WOOL : Material.YELLOW_WOOL;

            List<String> lore = java.util.Arrays.asList(
                ColorUtil.c("&7Violations: &c" + vl),
                ColorUtil.c("&7Threshold: &f" + threshold),
                ColorUtil.c("&7Status: " + (vl >= threshold ? "&cAt Limit" : "&aOK"))
            );
            inv.setItem(slot++, makeItem(mat, "&f" + check, lore));
            // The slot is tested after it has been advanced, so entries land in slots 9 through 43
            // and at most 35 checks are shown, leaving the bottom row for buttons.
            if (slot >= 44) break;
        }

        // Action buttons
        inv.setItem(45, makeItem(Material.DIAMOND_SWORD, "&cManual Punish",
            java.util.Arrays.asList("&7Execute configured punishment", "&eClick to punish")));
        inv.setItem(47, makeItem(Material.LIME_DYE, "&aReset Violations",
            java.util.Arrays.asList("&7Clear this player's VL", "&eClick to reset")));
        inv.setItem(49, makeItem(Material.ARROW, "&7Back", List.of("&7Return to main panel")));
        inv.setItem(53, makeItem(Material.BARRIER, "&7Close", List.of("&7Close this panel")));

        admin.openInventory(inv);
    }

    /**
     * Opens a panel of all loaded checks with enable/disable toggles.
     */
    public void openChecksPanel(Player admin) {
        // Twenty-seven slots form three rows; check entries start at slot 0 and the final slot is
        // reserved for Back.
        Inventory inv = Bukkit.createInventory(null, 27, ColorUtil.c("&8Checks — &cSentinelAI"));
        int slot = 0;
        for (dev.sentinel.api.Check check : plugin.getCheckRegistry().all()) {
            Material mat = check.isEnabled() ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
            List<String> lore = java.util.Arrays.asList(
                ColorUtil.c("&7Category: &f" + check.getCategory()),
                ColorUtil.c("&7Status: " + (check.isEnabled() ? "&aEnabled" : "&cDisabled")),
                ColorUtil.c("&7Threshold: &f" + plugin.getConfig().getInt("checks." + check.getName().toLowerCase() + ".threshold", 10)),
                "",
                ColorUtil.c("&eClick to toggle")
            );
            inv.setItem(slot++, makeItem(mat, "&f" + check.getName(), lore));
            // Stopping at 26 fits at most 26 checks (slots 0–25) and keeps slot 26 for Back.
            if (slot >= 26) break;
        }
        inv.setItem(26, makeItem(Material.ARROW, "&7Back", List.of("&7Return to main panel")));
        admin.openInventory(inv);
    }

    /**
     * A null lore leaves the item without lore. The name and each lore line pass through ColorUtil.c.
     */
    private ItemStack makeItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ColorUtil.c(name));
        if (lore != null) {
            List<String> coloredLore = new ArrayList<>();
            lore.forEach(l -> coloredLore.add(ColorUtil.c(l)));
            meta.setLore(coloredLore);
        }
        // getItemMeta hands back a copy, so the name and lore reach the item only when the meta is
        // set back here.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Works like makeItem but produces a player head showing the target's skin, named with the
     * target's name in yellow; lore lines are colour-translated the same way and a null lore
     * leaves the head without lore.
     */
    private ItemStack makeSkull(Player target, List<String> lore) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) skull.getItemMeta();
        meta.setOwningPlayer(target);
        meta.setDisplayName(ColorUtil.c("&e" + target.getName()));
        if (lore != null) {
            List<String> coloredLore = new ArrayList<>();
            lore.forEach(l -> coloredLore.add(ColorUtil.c(l)));
            meta.setLore(coloredLore);
        }
        skull.setItemMeta(meta);
        return skull;
    }

    public static String getPanelTitle() { return PANEL_TITLE; }
    public static String getPlayerDetailPrefix() { return PLAYER_DETAIL_TITLE_PREFIX; }
}
