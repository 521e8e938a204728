/*
 * Builds chest-style admin panels and turns clicks in them into actions. The open methods fill a
 * fresh inventory with items made by item and skull, using data from the profile, metrics, check,
 * config and antibot managers, and then open it for the admin. onClick recognizes a panel only by
 * its view title and cancels the click. It then routes the click by title to one handler, which
 * dispatches on slot number, so the slots used in each open method and in its handler must stay in
 * step. Most handlers act and then reopen a panel so its items show the new state.
 */
package dev.sentinel.gui;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.models.PlayerProfile;
import dev.sentinel.utils.ColorUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Keeps no per-admin state: which panel is open lives only in the inventory title, and the detail
 * panel's target lives only in the name inside that title.
 */
public class PanelListener implements Listener {

    /**
     * Entry point to every manager the panels read or change.
     */
    private final SentinelAI plugin;

    /**
     * Titles are colorized once, when the class loads; onClick compares view titles against these
     * exact strings, so changing a title here also changes which inventories count as panels.
     */
    private static final String TITLE_MAIN = ColorUtil.c("&8⚔ &cSentinelAI &fv1.2.0 &8— Panel");
    private static final String TITLE_CHECKS = ColorUtil.c("&8🛡 &cSentinelAI &8— Checks");
    private static final String TITLE_BOT = ColorUtil.c("&8🤖 &cSentinelAI &8— AntiBot");
    /**
     * One formatter shared by historyLore and showViolationLog, printing only the time of day.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss");

    public PanelListener(SentinelAI plugin) {
        this.plugin = plugin;
    }

    public void openMain(Player admin) {
        Inventory inv = Bukkit.createInventory(null, 54, TITLE_MAIN);
        // Nameless glass panes fill the bottom row before the buttons overwrite some of those
        // slots, which leaves 50 and 52 as plain border.
        ItemStack border = item(Material.GRAY_STAINED_GLASS_PANE, " ", null);
        for (int i = 45; i < 54; i++)
            inv.setItem(i, border);

        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        // At most 44 heads fit, in slots 0 to 43, so players never spill into the button row; with
        // 60 players online, only the first 44 in the order getOnlinePlayers returns appear.
        for (int i = 0; i < Math.min(online.size(), 44); i++) {
            Player target = online.get(i);
            PlayerProfile p = plugin.getProfileManager().getProfile(target);
            inv.setItem(i, skull(target, List.of(
                    "&7Ping: &f" + target.getPing() + "ms",
                    "&7Total VL: &c" + String.format("%.1f", p.getTotalVL()),
                    "&7Flags: &f" + p.getTotalFlags(),
                    "",
                    "&eClick to inspect")));
        }

        // Each button's slot here is a case that handleMain switches on.
        inv.setItem(45, item(Material.COMPASS, "&bCheck Status", List.of("&7View / toggle checks", "&eClick")));
        inv.setItem(46, item(Material.SHIELD, "&aAntiBot Status", List.of("&7View AntiBot stats", "&eClick")));
        inv.setItem(47, item(Material.WRITABLE_BOOK, "&eViolation Log", List.of("&7Recent detections", "&eClick")));
        inv.setItem(48, item(Material.PAPER, "&fSession Stats", List.of(
                "&7Flags: &c" + plugin.getMetricsManager().getTotalAlerts(),
                "&7Punishments: &c" + plugin.getMetricsManager().getTotalPunished(),
                "&7Bots Blocked: &e" + plugin.getMetricsManager().getBotsBlocked(),
                "&7Top Check: &f" + plugin.getMetricsManager().getTopCheck())));
        inv.setItem(49, item(Material.ANVIL, "&6Reload Config", List.of("&7Reload config.yml", "&eClick")));
        inv.setItem(51, item(Material.LIME_DYE, "&aClear All VLs", List.of("&7Reset all violations", "&cUse carefully!")));
        inv.setItem(53, item(Material.BARRIER, "&7Close", List.of("&7Close this panel")));

        admin.openInventory(inv);
    }

    /**
     * The title embeds the target's name, which handleDetail later parses back out to find the
     * player again.
     */
    public void openPlayerDetail(Player admin, Player target) {
        String title = ColorUtil.c("&8Player: &c" + target.getName());
        Inventory inv = Bukkit.createInventory(null, 54, title);
        PlayerProfile p = plugin.getProfileManager().getProfile(target);

        inv.setItem(4, skull(target, List.of(
                "&7UUID: &f" + target.getUniqueId(),
                "&7Ping: &f" + target.getPing() + "ms",
                "&7GameMode: &f" + target.getGameMode().name(),
                "&7Total VL: &c" + String.format("%.1f", p.getTotalVL()),
                "&7CPS: &f" + String.format("%.1f", p.getCPS()),
                "&7Click Variance: &f" + String.format("%.2fms", p.getClickVariance()))));

        // VL items run from slot 9 onward, one per entry in the profile's VL map, and stop before
        // the button row at 45.
        int slot = 9;
        for (Map.Entry<String, Double> e : p.getAllVL().entrySet()) {
            if (slot >= 45)
                break;
            double vl = e.getValue();
            // The threshold comes from config under the lowercased check name, defaulting to 10.0
            // when the key is absent.
            double threshold = plugin.getConfig().getDouble("checks." + e.getKey().toLowerCase() + ".threshold", 10.0);
            // Red at or above the threshold, yellow at half of it or more, otherwise lime; with a
            // threshold of 10, a VL of 10 is red, 6 is yellow and 4 is lime.
            Material mat = vl >= threshold ? Material.RED_WOOL : vl >= threshold * 0.5 ? Material.YELLOW_WOOL : Material.LIME_WOOL;
            inv.setItem(slot++, item(mat, "&f" + e.getKey(), List.of(
                    "&7VL: &c" + String.format("%.2f", vl),
                    "&7Threshold: &f" + threshold,
                    "&7Status: " + (vl >= threshold ? "&cFlagged" : "&aOK"))));
        }

        // The history item goes in slot 44, just above the button row.
        inv.setItem(44, item(Material.PAPER, "&eHistory (last 5)", historyLore(p.getHistory())));
        inv.setItem(45, item(Material.DIAMOND_SWORD, "&cManual Punish", List.of("&eClick")));
        inv.setItem(47, item(Material.LIME_DYE, "&aReset Violations", List.of("&eClick")));
        inv.setItem(49, item(Material.ARROW, "&7Back", List.of("&7Return to main")));
        inv.setItem(53, item(Material.BARRIER, "&7Close", List.of()));

        admin.openInventory(inv);
    }

    /**
     * Places one concrete block per registered check, green when enabled and red when not, in
     * registry order; the loop halts at 53 to keep that slot for the Back arrow.
     */
    public void openChecks(Player admin) {
        Inventory inv = Bukkit.createInventory(null, 54, TITLE_CHECKS);
        int slot = 0;
        for (Check check : plugin.getCheckRegistry().all()) {
            if (slot >= 53)
                break;
            Material mat = check.isEnabled() ? Material.LIME_CONCRETE : Material.RED_CONCRETE;
            double threshold = plugin.getConfig().getDouble("checks." + check.getName().toLowerCase() + ".threshold", 10.0);
            // The display name is "&f" plus the check name, which handleChecks strips back to the
            // plain name to look the check up.
            inv.setItem(slot++, item(mat, "&f" + check.getName(), List.of(
                    "&7Category: &f" + check.getCategory().name(),
                    "&7Status: " + (check.isEnabled() ? "&aEnabled" : "&cDisabled"),
                    "&7Threshold: &f" + threshold,
                    "",
                    "&eClick to toggle")));
        }
        inv.setItem(53, item(Material.ARROW, "&7Back", List.of()));
        admin.openInventory(inv);
    }

    public void openAntiBot(Player admin) {
        // The panel has three rows, so Back sits in its last slot, 26.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE_BOT);
        boolean lockdown = plugin.getAntiBotManager().isLockdownActive();
        String levelStr = plugin.getConfig().getString("antibot.security-level", "NORMAL");

        inv.setItem(4, item(lockdown ? Material.RED_CONCRETE : Material.GREEN_CONCRETE, "&fAntiBot Status", List.of(
                "&7Security Level: &e" + levelStr,
                "&7Bots Blocked: &c" + plugin.getAntiBotManager().getBotsBlockedSession(),
                "&7Lockdown: " + (lockdown ? "&cACTIVE" : "&aInactive"),
                "&7Blacklisted IPs: &f" + plugin.getAntiBotManager().getBlacklist().size())));

        // The item stays in slot 10 either way; handleBot only acts on it while a lockdown is
        // active.
        inv.setItem(10, item(Material.EMERALD_BLOCK, lockdown ? "&aLift Lockdown" : "&7No Lockdown Active", List.of("&eClick to lift lockdown")));
        inv.setItem(12, item(Material.BARRIER, "&cClear Blacklist", List.of("&7Remove all blacklisted IPs")));
        inv.setItem(26, item(Material.ARROW, "&7Back", List.of()));
        admin.openInventory(inv);
    }

    /**
     * Runs for every inventory click on the server and narrows them down to clicks in these
     * panels.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player admin))
            return;
        // Clicks from players without the permission return before cancellation, so their events
        // are left as they were.
        if (!admin.hasPermission("sentinelai.admin"))
            return;
        String title = event.getView().getTitle();
        // Detail panels have a different title for each player, so they are matched by prefix
        // instead of equality.
        boolean isSentinel = title.equals(TITLE_MAIN) ||
                title.equals(TITLE_CHECKS) ||
                title.equals(TITLE_BOT) ||
                title.startsWith(ColorUtil.c("&8Player: &c"));
        if (!isSentinel)
            return;
        // Cancelling stops the admin from taking or moving panel items; it comes before the
        // empty-slot and inventory checks, so those clicks are blocked too.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR)
            return;
        // The slot numbers below are the panel's; a click in the admin's own inventory is no
        // button.
        if (event.getClickedInventory() != event.getView().getTopInventory())
            return;

        // Titles are tested in the same order as above, and each handler receives the raw slot
        // within the panel.
        if (title.equals(TITLE_MAIN))
            handleMain(admin, event.getSlot(), clicked);
        else if (title.startsWith(ColorUtil.c("&8Player: &c")))
            handleDetail(admin, title, event.getSlot());
        else if (title.equals(TITLE_CHECKS))
            handleChecks(admin, event.getSlot(), clicked);
        else if (title.equals(TITLE_BOT))
            handleBot(admin, event.getSlot());
    }

    private void handleMain(Player admin, int slot, ItemStack clicked) {
        // Heads are tried first: the owning player stored by skull is looked up by UUID. A head
        // whose player has since logged off falls through to the switch, where slots 0 to 43 have
        // no case and nothing happens.
        if (clicked.getType() == Material.PLAYER_HEAD && clicked.hasItemMeta()) {
            SkullMeta meta = (SkullMeta) clicked.getItemMeta();
            if (meta.getOwningPlayer() != null) {
                Player target = Bukkit.getPlayer(meta.getOwningPlayer().getUniqueId());
                if (target != null) {
                    openPlayerDetail(admin, target);
                    return;
                }
            }
        }
        switch (slot) {
            case 45:
                openChecks(admin);
                break;
            case 46:
                openAntiBot(admin);
                break;
            case 47:
                showViolationLog(admin);
                break;
            case 49: {
                // Closing afterwards means the admin reopens the panel against the freshly loaded
                // config.
                plugin.reload();
                admin.sendMessage(ColorUtil.c("&a[SentinelAI] Reloaded."));
                admin.closeInventory();
                break;
            }
            case 51: {
                // Resets every online player, then reopens the main panel so the heads show the
                // cleared totals.
                Bukkit.getOnlinePlayers().forEach(p -> plugin.getViolationManager().resetPlayer(p));
                admin.sendMessage(ColorUtil.c("&a[SentinelAI] All VLs cleared."));
                openMain(admin);
                break;
            }
            case 53:
                admin.closeInventory();
                break;
        }
    }

    private void handleDetail(Player admin, String title, int slot) {
        // The name is recovered by stripping ColorUtil formatting and the "Player: " prefix from
        // the title. getPlayerExact gives null for a player who is not online, and then the
        // buttons that need a target do nothing.
        String targetName = ColorUtil.strip(title).replace("Player: ", "");
        Player target = Bukkit.getPlayerExact(targetName);
        switch (slot) {
            case 45:
                if (target != null) {
                    PlayerProfile p = plugin.getProfileManager().getProfile(target);
                    // Picks the check with the highest VL. With an empty VL map the name falls
                    // back to "KillAura", and no punishment happens unless the registry knows the
                    // chosen name.
                    String topCheck = p.getAllVL().entrySet().stream()
                            .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("KillAura");
                    Check check = plugin.getCheckRegistry().get(topCheck);
                    if (check != null)
                        plugin.getPunishmentManager().punish(target, check, "kick", (int) p.getTotalVL());
                    admin.closeInventory();
                }
                break;
            case 47:
                if (target != null) {
                    plugin.getViolationManager().resetPlayer(target);
                    admin.sendMessage(ColorUtil.c("&a[SentinelAI] Reset VL for &f" + target.getName()));
                    // Reopening rebuilds the panel from the reset profile.
                    openPlayerDetail(admin, target);
                }
                break;
            case 49:
                openMain(admin);
                break;
            case 53:
                admin.closeInventory();
                break;
        }
    }

    /**
     * Any slot other than 53 that holds a named item is treated as a check toggle.
     */
    private void handleChecks(Player admin, int slot, ItemStack clicked) {
        if (slot == 53) {
            openMain(admin);
            return;
        }
        if (clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName()) {
            String checkName = ColorUtil.strip(clicked.getItemMeta().getDisplayName());
            Check check = plugin.getCheckRegistry().get(checkName);
            if (check != null) {
                // The message reads the state after the flip, and openChecks redraws the block in
                // its new color.
                check.setEnabled(!check.isEnabled());
                admin.sendMessage(ColorUtil.c("&a[SentinelAI] &f" + checkName +
                        (check.isEnabled() ? " &aenabled." : " &cdisabled.")));
                openChecks(admin);
            }
        }
    }

    /**
     * Slots match those filled by openAntiBot; any other slot is ignored.
     */
    private void handleBot(Player admin, int slot) {
        switch (slot) {
            case 10: {
                if (plugin.getAntiBotManager().isLockdownActive()) {
                    plugin.getAntiBotManager().liftLockdown();
                    admin.sendMessage(ColorUtil.c("&a[SentinelAI] Lockdown lifted."));
                }
                // The panel is reopened whether or not anything changed, so the status item shows
                // the current lockdown state.
                openAntiBot(admin);
                break;
            }
            case 12: {
                // Each blacklisted IP key is passed to unblacklistIP in turn.
                plugin.getAntiBotManager().getBlacklist().keySet().forEach(plugin.getAntiBotManager()::unblacklistIP);
                admin.sendMessage(ColorUtil.c("&a[SentinelAI] Blacklist cleared."));
                openAntiBot(admin);
                break;
            }
            case 26:
                openMain(admin);
                break;
        }
    }

    /**
     * A null lore leaves the item without lore, as the border panes use it. The name and lore
     * lines are colorized here, so callers pass raw ampersand codes.
     */
    private ItemStack item(Material mat, String name, List<String> lore) {
        ItemStack i = new ItemStack(mat);
        ItemMeta m = i.getItemMeta();
        m.setDisplayName(ColorUtil.c(name));
        if (lore != null)
            m.setLore(lore.stream().map(ColorUtil::c).toList());
        i.setItemMeta(m);
        return i;
    }

    /**
     * Storing the owning player is what lets handleMain map a clicked head back to a live player.
     */
    private ItemStack skull(Player target, List<String> lore) {
        ItemStack i = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta m = (SkullMeta) i.getItemMeta();
        m.setOwningPlayer(target);
        m.setDisplayName(ColorUtil.c("&e" + target.getName()));
        m.setLore(lore.stream().map(ColorUtil::c).toList());
        i.setItemMeta(m);
        return i;
    }

    private List<String> historyLore(List<PlayerProfile.ViolationEntry> hist) {
        List<String> lore = new ArrayList<>();
        // Keeps the last five entries, oldest first; with eight entries, start is 3 and indices 3
        // to 7 are shown.
        int start = Math.max(0, hist.size() - 5);
        for (int i = start; i < hist.size(); i++) {
            var e = hist.get(i);
            lore.add(ColorUtil.c("&8" + SDF.format(new Date(e.timestamp())) +
                    " &c" + e.check() + " &7VL:" + String.format("%.1f", e.vl())));
        }
        // An empty history still produces one line, so the item's lore is never blank.
        if (lore.isEmpty())
            lore.add(ColorUtil.c("&7No history"));
        return lore;
    }

    /**
     * The panel closes first so the admin can read the results in chat.
     */
    private void showViolationLog(Player admin) {
        admin.closeInventory();
        // The database query runs on the plugin's async pool, off the server thread.
        plugin.getAsyncPool().execute(() -> {
            var records = plugin.getDatabaseManager().getRecentViolations(0L, 10);
            // The messages go back through the Bukkit scheduler so they are sent on the server
            // thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                admin.sendMessage(ColorUtil.c("&8[&cSentinelAI&8] &eRecent Detections:"));
                if (records.isEmpty())
                    admin.sendMessage(ColorUtil.c("  &7No records found."));
                else
                    records.forEach(r -> admin.sendMessage(ColorUtil.c(
                            "  &7" + SDF.format(new Date(r.timestamp())) +
                                    " &e" + r.playerName() + " &7| &c" + r.checkName() +
                                    " &7VL:&f" + String.format("%.1f", r.vl()))));
            });
        });
    }

    /**
     * Expose the colorized titles so other code can recognize these panels the same way onClick
     * does.
     */
    public static String getMainTitle() { return TITLE_MAIN; }
    public static String getChecksTitle() { return TITLE_CHECKS; }
    public static String getBotTitle() { return TITLE_BOT; }
}
