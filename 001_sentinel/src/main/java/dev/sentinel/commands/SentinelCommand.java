/*
 * Handles the /sentinel command and its tab completion. It checks the base view permission, picks
 * a subcommand from the first argument, and hands the work to managers obtained from the plugin
 * instance. Live data for online players is read directly on the calling thread. Database lookups
 * for info and history run on the plugin's async pool and post their output back to the main
 * thread through the scheduler. Unknown or missing subcommands show the help list, and the
 * executor returns true on every path.
 */
package dev.sentinel.commands;

import dev.sentinel.SentinelAI;
import dev.sentinel.api.Check;
import dev.sentinel.database.DatabaseManager;
import dev.sentinel.gui.PanelListener;
import dev.sentinel.models.PlayerProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import static dev.sentinel.utils.ColorUtil.c;

public class SentinelCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of every manager and registry the subcommands use; also passed as the owning plugin
     * to runTask.
     */
    private final SentinelAI plugin;
    /**
     * One shared formatter for database timestamps in epoch milliseconds. SimpleDateFormat holds
     * mutable state, and each use here sits inside a runTask callback, so formatting only happens
     * on the main server thread.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SentinelCommand(SentinelAI plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The view permission gates every subcommand, and admin-only ones check sentinelai.admin
        // on top of it, so an admin without view is still refused here.
        if (!sender.hasPermission("sentinelai.view")) {
            sender.sendMessage(c("&cNo permission.")); return true;
        }
        if (args.length == 0) { sendHelp(sender); return true; }

        // Only the subcommand is lowercased; player names and IPs in later arguments are passed as
        // typed.
        String sub = args[0].toLowerCase();

        if (sub.equals("panel")) {
            // The panel is an in-game GUI, so console senders are refused. A new PanelListener is
            // built on each call rather than kept.
            if (sender instanceof Player p) {
                if (!p.hasPermission("sentinelai.admin")) { p.sendMessage(c("&cNo permission.")); return true; }
                new PanelListener(plugin).openMain(p);
            } else { sender.sendMessage(c("&cIn-game only.")); }
            return true;
        }

        if (sub.equals("reload")) {
            if (!sender.hasPermission("sentinelai.admin")) { sender.sendMessage(c("&cNo permission.")); return true; }
            plugin.reload();
            sender.sendMessage(c("&a[SentinelAI] Reloaded v1.2.0.")); return true;
        }

        if (sub.equals("alerts")) {
            if (sender instanceof Player p) {
                plugin.getAlertManager().toggleSilence(p.getUniqueId());
                // The state is read back after toggling rather than assumed, so the message
                // matches what the alert manager holds.
                boolean silenced = plugin.getAlertManager().isSilenced(p.getUniqueId());
                p.sendMessage(c(silenced ? "&c[SentinelAI] Alerts &lOFF&r&c." : "&a[SentinelAI] Alerts &lON&r&a."));
            } else { sender.sendMessage(c("&cIn-game only.")); }
            return true;
        }

        // Status needs only the view permission. TPS prints with two decimals, e.g. 19.987 shows
        // as 19.99, and the database type falls back to sqlite when the config key is absent.
        if (sub.equals("status")) {
            sender.sendMessage(c("&8═══ &cSentinelAI &fv1.2.0 &8═══"));
            sender.sendMessage(c("  &7Checks: &f" + plugin.getCheckRegistry().size()));
            sender.sendMessage(c("  &7Online: &f" + Bukkit.getOnlinePlayers().size()));
            sender.sendMessage(c("  &7TPS: &f" + String.format("%.2f", plugin.getTpsMonitor().getTPS())));
            sender.sendMessage(c("  &7DB: &f" + plugin.getConfig().getString("database.type","sqlite").toUpperCase()));
            sender.sendMessage(c("  &7Discord: " + (plugin.getDiscordBotManager().isReady() ? "&aConnected" : "&cDisabled")));
            sender.sendMessage(c("  &7AntiBot: " + (plugin.getAntiBotManager().isLockdownActive() ? "&cLOCKDOWN" : "&aNormal")));
            sender.sendMessage(c("  &7Flags: &c" + plugin.getMetricsManager().getTotalAlerts()));
            sender.sendMessage(c("  &7Bots Blocked: &e" + plugin.getMetricsManager().getBotsBlocked()));
            // One line per registered check, enabled or not, in the order the registry returns
            // them.
            for (Check ck : plugin.getCheckRegistry().all())
                sender.sendMessage(c("  &8- &f" + ck.getName() + ": " + (ck.isEnabled()?"&aON":"&cOFF")));
            return true;
        }

        if (sub.equals("lockdown")) {
            if (!sender.hasPermission("sentinelai.admin")) { sender.sendMessage(c("&cNo permission.")); return true; }
            // This subcommand can only end an active lockdown; it never starts one.
            if (plugin.getAntiBotManager().isLockdownActive()) {
                plugin.getAntiBotManager().liftLockdown();
                sender.sendMessage(c("&a[SentinelAI] Lockdown lifted."));
            } else { sender.sendMessage(c("&7[SentinelAI] No lockdown currently active.")); }
            return true;
        }

        if (sub.equals("unblacklist")) {
            if (!sender.hasPermission("sentinelai.admin")) { sender.sendMessage(c("&cNo permission.")); return true; }
            if (args.length < 2) { sender.sendMessage(c("&cUsage: /sentinel unblacklist <ip>")); return true; }
            plugin.getAntiBotManager().unblacklistIP(args[1]);
            // The confirmation is sent whatever the address was, since nothing is read back from
            // unblacklistIP.
            sender.sendMessage(c("&a[SentinelAI] Removed &f" + args[1] + " &afrom blacklist."));
            return true;
        }

        if (sub.equals("info")) {
            if (args.length < 2) { sender.sendMessage(c("&cUsage: /sentinel info <player>")); return true; }
            // getPlayerExact only finds online players. A null result is treated as an offline
            // name and looked up in the database instead.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                // Offline — fetch from DB async
                String playerName = args[1];
                plugin.getAsyncPool().execute(() -> {
                    // Both queries run on the pool thread, keeping database reads off the main
                    // thread; the lambda captures playerName because target is null in this
                    // branch.
                    DatabaseManager.PlayerRecord rec = plugin.getDatabaseManager().getPlayerRecord(playerName);
                    List<DatabaseManager.ViolationSummary> summary = plugin.getDatabaseManager().getPlayerViolationSummary(playerName);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // With neither a record nor summaries, only this line is sent; a record
                        // with no summaries still prints the header and four stat lines.
                        if (rec == null && summary.isEmpty()) { sender.sendMessage(c("&cNo records for &f" + playerName)); return; }
                        sender.sendMessage(c("&8═══ &cSentinelAI &7DB: &f" + playerName + " &8═══"));
                        if (rec != null) {
                            // Totals print with one decimal, e.g. 12.345 becomes 12.3.
                            sender.sendMessage(c("  &7Total VL: &c" + String.format("%.1f", rec.totalVl())));
                            sender.sendMessage(c("  &7Total Flags: &f" + rec.totalFlags()));
                            sender.sendMessage(c("  &7First Seen: &f" + sdf.format(new Date(rec.firstSeen()))));
                            sender.sendMessage(c("  &7Last Seen:  &f" + sdf.format(new Date(rec.lastSeen()))));
                        }
                        for (DatabaseManager.ViolationSummary s : summary)
                            sender.sendMessage(c("  &8- &c" + s.checkName() + " &7×" + s.count() + " &8| peak VL &c" + String.format("%.1f", s.maxVl())));
                    });
                });
            } else {
                // The online branch reads the in-memory profile synchronously, so it shows current
                // VL, click and movement figures instead of stored totals.
                PlayerProfile p = plugin.getProfileManager().getProfile(target);
                sender.sendMessage(c("&8═══ &cSentinelAI &7Live: &f" + target.getName() + " &8═══"));
                sender.sendMessage(c("  &7Ping: &f" + target.getPing() + "ms"));
                sender.sendMessage(c("  &7Total VL: &c" + String.format("%.1f", p.getTotalVL())));
                sender.sendMessage(c("  &7CPS: &f" + String.format("%.1f", p.getCPS())));
                sender.sendMessage(c("  &7Click Variance: &f" + String.format("%.2f", p.getClickVariance()) + "ms"));
                sender.sendMessage(c("  &7Yaw Variance: &f" + String.format("%.4f", p.getYawVariance())));
                sender.sendMessage(c("  &7Air Ticks: &f" + p.getAirTicks()));
                sender.sendMessage(c("  &7Grace: " + (p.isInGrace() ? "&aActive" : "&7None")));
                sender.sendMessage(c("  &7Violations:"));
                // Per-check VL prints with two decimals, in the profile map's iteration order.
                for (Map.Entry<String,Double> e : p.getAllVL().entrySet())
                    sender.sendMessage(c("    &8- &c" + e.getKey() + "&7: &f" + String.format("%.2f", e.getValue())));
            }
            return true;
        }

        if (sub.equals("vl") || sub.equals("violations")) {
            if (args.length < 2) { sender.sendMessage(c("&cUsage: /sentinel vl <player>")); return true; }
            Player target = Bukkit.getPlayerExact(args[1]);
            // Unlike info, this subcommand has no database fallback and rejects offline names.
            if (target == null) { sender.sendMessage(c("&cPlayer not online.")); return true; }
            PlayerProfile p = plugin.getProfileManager().getProfile(target);
            sender.sendMessage(c("&8[&cSentinelAI&8] &eViolations: &f" + target.getName()));
            if (p.getAllVL().isEmpty()) { sender.sendMessage(c("  &7None recorded.")); }
            else {
                for (Map.Entry<String,Double> e : p.getAllVL().entrySet())
                    sender.sendMessage(c("  &7" + e.getKey() + ": &c" + String.format("%.2f", e.getValue())));
                sender.sendMessage(c("  &7Total: &c" + String.format("%.2f", p.getTotalVL())));
            }
            return true;
        }

        if (sub.equals("history")) {
            if (args.length < 2) { sender.sendMessage(c("&cUsage: /sentinel history <player>")); return true; }
            String playerName = args[1];
            // History always reads the database, so it works for offline names, and asks for at
            // most 15 recent violations.
            plugin.getAsyncPool().execute(() -> {
                List<DatabaseManager.ViolationRecord> records = plugin.getDatabaseManager().getPlayerRecentViolations(playerName, 15);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(c("&8[&cSentinelAI&8] &eDB History: &f" + playerName));
                    if (records.isEmpty()) { sender.sendMessage(c("  &7No records.")); }
                    else for (DatabaseManager.ViolationRecord r : records)
                        sender.sendMessage(c("  &8[" + sdf.format(new Date(r.timestamp())) + "] &c" + r.checkName() +
                            " &7VL:" + String.format("%.1f", r.vl()) + " &8— " + r.detail()));
                });
            });
            return true;
        }

        if (sub.equals("punish")) {
            if (!sender.hasPermission("sentinelai.admin")) { sender.sendMessage(c("&cNo permission.")); return true; }
            if (args.length < 2) { sender.sendMessage(c("&cUsage: /sentinel punish <player> [action]")); return true; }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) { sender.sendMessage(c("&cPlayer not online.")); return true; }
            // Without a third argument the action is kick; any other string is passed on as given.
            String action = args.length >= 3 ? args[2] : "kick";
            PlayerProfile p = plugin.getProfileManager().getProfile(target);
            // The check with the highest VL is used, e.g. {Speed=4.2, Reach=7.5} picks Reach. A
            // player with no VL entries falls back to KillAura.
            String topCheck = p.getAllVL().entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("KillAura");
            Check check = plugin.getCheckRegistry().get(topCheck);
            // If the registry has no check under that name, nothing is punished and no message is
            // sent.
            if (check != null) {
                // Total VL is truncated by the int cast, e.g. 11.7 becomes 11.
                plugin.getPunishmentManager().punish(target, check, action, (int)p.getTotalVL());
                sender.sendMessage(c("&a[SentinelAI] Punished &f" + target.getName() + " &7(" + action + ")"));
            }
            return true;
        }

        if (sub.equals("reset")) {
            if (!sender.hasPermission("sentinelai.admin")) { sender.sendMessage(c("&cNo permission.")); return true; }
            if (args.length < 2) { sender.sendMessage(c("&cUsage: /sentinel reset <player>")); return true; }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) { sender.sendMessage(c("&cPlayer not online.")); return true; }
            // Only online players can be reset, since resetPlayer takes a Player.
            plugin.getViolationManager().resetPlayer(target);
            sender.sendMessage(c("&a[SentinelAI] Reset VL for &f" + target.getName()));
            return true;
        }

        // Reached for any unrecognised subcommand, the same as calling with no arguments.
        sendHelp(sender);
        return true;
    }

    /**
     * Every subcommand is listed regardless of the sender's permissions.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(c("&8══ &cSentinelAI &fv1.2.0 &8══"));
        sender.sendMessage(c(" &7/sentinel panel               &8- &fOpen GUI"));
        sender.sendMessage(c(" &7/sentinel reload              &8- &fReload config"));
        sender.sendMessage(c(" &7/sentinel info <player>       &8- &fLive + DB info"));
        sender.sendMessage(c(" &7/sentinel vl <player>         &8- &fViolation levels"));
        sender.sendMessage(c(" &7/sentinel history <player>    &8- &fDB history"));
        sender.sendMessage(c(" &7/sentinel punish <player> [a] &8- &fManual punish"));
        sender.sendMessage(c(" &7/sentinel reset <player>      &8- &fReset VL"));
        sender.sendMessage(c(" &7/sentinel alerts              &8- &fToggle alerts"));
        sender.sendMessage(c(" &7/sentinel status              &8- &fPlugin status"));
        sender.sendMessage(c(" &7/sentinel lockdown            &8- &fLift lockdown"));
        sender.sendMessage(c(" &7/sentinel unblacklist <ip>    &8- &fRemove IP from blacklist"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without view get no suggestions, matching the first check in onCommand.
        if (!sender.hasPermission("sentinelai.view")) return List.of();
        // Prefix match on the lowercased input, e.g. "R" yields reload and reset. The violations
        // alias is not offered.
        if (args.length == 1)
            return List.of("panel","reload","info","vl","history","punish","reset","alerts","status","lockdown","unblacklist")
                .stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        // Names are offered only for subcommands that take a player, comparing both sides
        // lowercased so "ste" matches "Steve".
        if (args.length == 2 && List.of("info","vl","history","punish","reset").contains(args[0].toLowerCase()))
            return Bukkit.getOnlinePlayers().stream().map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        // Suggested actions for punish's third argument; onCommand accepts other strings as well.
        if (args.length == 3 && args[0].equalsIgnoreCase("punish"))
            return List.of("warn","kick","ban","tempban","setback","log").stream()
                .filter(s -> s.startsWith(args[2].toLowerCase())).collect(Collectors.toList());
        // Any other position, including the unblacklist IP, gets no suggestions.
        return List.of();
    }
}
