/*
 * Handles the /ac command tree and the standalone mods/clientinfo/client commands by routing the
 * first argument to a private handler, then tab-completes the same argument shapes. onCommand
 * applies the licence gates (requirePro, requireUltimate) before a handler runs, while admin-only
 * handlers check the sentinel.admin permission themselves. Handlers read and update plugin
 * services such as player data, the ban store, the evidence log, the record store and config.yml.
 * Work that reads the record store runs in a task from runTaskAsynchronously, then returns to the
 * main thread through runTask to send replies and change state. Config-changing handlers call
 * saveConfig right after each set, so their changes are kept across restarts.
 */
package dev.sentinel.command;

import dev.sentinel.Sentinel;
import dev.sentinel.checks.Check;
import dev.sentinel.core.BanStore;
import dev.sentinel.core.PlayerData;
import dev.sentinel.fingerprint.ClientDatabase;
import dev.sentinel.license.LicenseManager;
import dev.sentinel.store.RecordStore;
import dev.sentinel.util.IntegrationReport;
import dev.sentinel.util.Msg;
import dev.sentinel.world.RollbackEngine;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Full /ac tree: player inspection (free) plus Pro intel (replay/block log/alts). */
public class SentinelCommand implements CommandExecutor, TabCompleter {

    /**
     * Printed by help and used to complete the first argument. Aliases that onCommand also
     * accepts, such as inspect, bl, rb or cmds, are not in this list and so are never offered as
     * completions.
     */
    private static final List<String> SUBS = List.of("info", "integrations", "stats", "checks", "shadow", "sus", "check", "mods", "logs", "history", "lookup",
            "export", "replay", "alerts", "verbose", "freeze", "testmode", "appeal", "unban", "reset",
            "dailyreport", "clientmode", "allowclient", "denyclient", "probe",
            "strict", "activate", "license", "commands", "reload", "preset", "alts", "antixray", "ai",
            "blocklog", "rollback", "restore", "containerlog");
    /** Subcommands that require Sentinel Pro or higher. */
    private static final List<String> PRO_ONLY = List.of("lookup", "export", "alts",
            "blocklog", "rollback", "restore", "containerlog");
    private static final List<String> ULTIMATE_ONLY = List.of("dailyreport");
    /**
     * The one route to every service this class uses. Several of its accessors (records,
     * blockLogger, containerLogger, rollback, ai, clientProbe, antiXray) are null-checked before
     * use because the shown code treats them as possibly absent.
     */
    private final Sentinel plugin;

    public SentinelCommand(Sentinel plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so Bukkit never prints the command's registered usage text.
     * Every usage or error hint is sent as an explicit message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // getName gives the registered command name, not the label or alias the sender typed, so
        // the three standalone names below are compared against registration.
        String cmdName = cmd.getName().toLowerCase(Locale.ROOT);

        // The standalone commands take the player as args[0], not args[1] as under /ac. With no
        // argument a player inspects themselves, and the console gets a usage line.
        if (cmdName.equals("mods") || cmdName.equals("clientinfo") || cmdName.equals("client")) {
            if (!requirePro(sender)) return true;
            // getPlayerExact matches only a full online name, so a prefix such as "Ste" for
            // "Steve" resolves to null and gives the "not online" reply.
            Player target = args.length >= 1
                    ? plugin.getServer().getPlayerExact(args[0])
                    : (sender instanceof Player p ? p : null);
            if (target == null) {
                Msg.send(sender, args.length >= 1
                        ? "<red>Player not online.</red>"
                        : "<gray>Usage from console: /mods <player></gray>");
                return true;
            }
            mods(sender, target);
            return true;
        }

        // A bare /ac, or /ac from any command other than the standalone three, prints the short
        // SUBS list.
        if (args.length == 0) {
            help(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT makes "INFO" and "Info" both reach info whatever the server
        // locale is. Many cases accept several aliases, and the gated ones return early when the
        // gate fails.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "info" -> info(sender);
            case "integrations", "sources", "collab" -> integrations(sender);
            case "stats" -> stats(sender);
            case "checks" -> checksList(sender, args);
            case "shadow" -> shadowList(sender);
            case "antixray" -> antiXrayStatus(sender);

            // With a name, the player must be online because requireTarget resolves them live.
            // Without one, the server-wide top list is shown.
            case "sus" -> {
                if (args.length >= 2) requireTarget(sender, args, this::susPlayer);
                else sus(sender);
            }
            case "check", "inspect" -> requireTarget(sender, args, this::check);
            // Same report as the standalone /mods, but the target comes from args[1].
            case "mods", "client" -> {
                if (!requirePro(sender)) return true;
                requireTarget(sender, args, this::mods);
            }
            case "logs" -> {
                if (!requirePro(sender)) return true;
                // The entry count comes from args[2] and falls back to 10 when it is missing or
                // not a number. logs then caps it at 50, so "/ac logs Steve 200" shows at most 50
                // entries.
                requireTarget(sender, args, (s, t) -> logs(s, t, args.length > 2 ? parseInt(args[2], 10) : 10));
            }
            case "history" -> {
                if (!requirePro(sender)) return true;
                requireTarget(sender, args, this::history);
            }
            // lookup takes a raw name rather than an online Player, so offline accounts that are
            // in the record store can be found.
            case "lookup" -> {
                if (!requirePro(sender)) return true;
                if (args.length < 2) {
                    Msg.send(sender, "<gray>Usage: /ac lookup <player></gray>");
                    return true;
                }
                lookup(sender, args[1]);
            }
            case "export" -> {
                if (!requirePro(sender)) return true;
                export(sender);
            }
            // Like lookup, alts works from a stored name, so the player does not have to be
            // online.
            case "alts" -> {
                if (!requirePro(sender)) return true;
                if (args.length < 2) { Msg.send(sender, "<gray>Usage: /ac alts <player></gray>"); return true; }
                alts(sender, args[1]);
            }
            // replay gets the whole args array because it parses its own view and export
            // sub-forms.
            case "replay", "replays" -> {
                if (!requirePro(sender)) return true;
                replay(sender, args);
            }
            case "verbose" -> {
                if (!requirePro(sender)) return true;
                // Verbose is a per-player toggle, so for a console sender this case sends nothing.
                if (sender instanceof Player p) {
                    boolean on = plugin.alerts().toggleVerbose(p);
                    Msg.send(p, on ? "<green>Verbose mode on — every violation alerts.</green>"
                            : "<yellow>Verbose mode off.</yellow>");
                }
            }
            // The freeze service toggles the player and returns the new state, which picks the
            // reply colour.
            case "freeze" -> {
                if (!requirePro(sender)) return true;
                requireTarget(sender, args, (s, t) -> {
                    boolean frozen = plugin.freeze().toggle(t);
                    Msg.send(s, frozen ? "<red>Froze " + t.getName() + ".</red>"
                            : "<green>Unfroze " + t.getName() + ".</green>");
                });
            }
            // The order of checks matters here. Without a record store nothing can be queried.
            // With fewer than four arguments a player toggles the click inspector, and the console
            // gets coordinate usage.
            case "blocklog", "bl", "binspect" -> {
                if (!requirePro(sender)) return true;
                if (plugin.records() == null) {
                    Msg.send(sender, "<gray>Record store unavailable.</gray>"); return true;
                }
                // Four arguments means the subcommand plus x, y and z. "/ac blocklog 10 64" has
                // only three and so takes the inspector path.
                if (args.length < 4) {
                    if (sender instanceof Player p) {
                        // The inspector toggle needs the block logger itself, while a coordinate
                        // query below needs only the record store.
                        if (plugin.blockLogger() == null) {
                            Msg.send(sender, "<gray>Block logging is off.</gray>"); return true;
                        }
                        boolean on = plugin.blockLogger().toggleInspect(p);
                        Msg.send(sender, on
                                ? "<green>Inspector ON.</green> <gray>Click any block to see its "
                                        + "history. Run </gray><yellow>/ac blocklog</yellow>"
                                        + "<gray> again to stop. Or query a spot: </gray>"
                                        + "<yellow>/ac blocklog <x> <y> <z></yellow><gray>.</gray>"
                                : "<red>Inspector OFF.</red>");
                        return true;
                    }
                    Msg.send(sender, "<gray>Usage from console: /ac blocklog <x> <y> <z> <world></gray>");
                    return true;
                }
                // parseIntOrNull trims and rejects anything that is not a plain integer, so
                // relative "~" or decimal "1.5" coordinates are refused with one shared message.
                Integer x = parseIntOrNull(args[1]), y = parseIntOrNull(args[2]), z = parseIntOrNull(args[3]);
                if (x == null || y == null || z == null) {
                    Msg.send(sender, "<gray>Coordinates must be whole numbers.</gray>"); return true;
                }
                // With no fifth argument a player queries their current world. The console has no
                // location, so it must name the world.
                String world = args.length >= 5 ? args[4]
                        : (sender instanceof Player p ? p.getWorld().getName() : null);
                if (world == null) {
                    Msg.send(sender, "<gray>Specify a world: /ac blocklog <x> <y> <z> <world></gray>");
                    return true;
                }
                List<RecordStore.BlockEntry> hist =
                        plugin.records().lookupBlock(world, x, y, z, 15);
                // The header is sent before the lookup result is checked, so an empty history
                // still shows which block was queried.
                Msg.send(sender, "<dark_gray>——— <gray>Block log <white>" + x + ", " + y + ", " + z
                        + "</white> <dark_gray>(" + world + ") ———");
                if (hist.isEmpty()) {
                    Msg.send(sender, "<dark_gray>No logged history for this block.");
                    return true;
                }
                // One timestamp is taken for the whole listing, so every entry line is rendered
                // against the same "now".
                long now = System.currentTimeMillis();
                for (RecordStore.BlockEntry e : hist) {
                    // BlockLogger.line formats each entry relative to that shared timestamp.
                    Msg.send(sender, dev.sentinel.world.BlockLogger.line(e, now));
                }
            }
            // Unlike blocklog, this needs both the record store and the container logger. Showing
            // the history is handed entirely to the container logger.
            case "containerlog", "cl", "chestlog" -> {
                if (!requirePro(sender)) return true;
                if (plugin.records() == null || plugin.containerLogger() == null) {
                    Msg.send(sender, "<gray>Container logging is off.</gray>"); return true;
                }
                // There is no inspector-toggle path here. Short argument lists only print usage
                // and point to the blocklog wand.
                if (args.length < 4) {
                    Msg.send(sender, "<gray>Usage: </gray><yellow>/ac containerlog <x> <y> <z> [world]</yellow>");
                    Msg.send(sender, "<dark_gray>Or just click a chest/barrel/furnace with the "
                            + "inspector wand (/ac blocklog).</dark_gray>");
                    return true;
                }
                Integer cx = parseIntOrNull(args[1]), cy = parseIntOrNull(args[2]), cz = parseIntOrNull(args[3]);
                if (cx == null || cy == null || cz == null) {
                    Msg.send(sender, "<gray>Coordinates must be whole numbers.</gray>"); return true;
                }
                // The world rule is the same as for blocklog: the player's current world by
                // default, and the console must give one.
                String cworld = args.length >= 5 ? args[4]
                        : (sender instanceof Player p ? p.getWorld().getName() : null);
                if (cworld == null) {
                    Msg.send(sender, "<gray>Specify a world: /ac containerlog <x> <y> <z> <world></gray>");
                    return true;
                }
                plugin.containerLogger().show(sender, cworld, cx, cy, cz);
            }
            // rollback, rb and restore share this branch and differ only in the restore flag
            // passed to the engine.
            case "rollback", "rb", "restore" -> {
                if (!requirePro(sender)) return true;
                if (plugin.rollback() == null) {
                    Msg.send(sender, "<gray>Block logging is off, so there is nothing to roll back.</gray>");
                    return true;
                }
                // restore is true only for the literal "restore"; "rollback" and "rb" both give
                // false.
                boolean restore = args[0].toLowerCase(Locale.ROOT).equals("restore");
                // The area is centred on the sender's location, so only an in-game player can run
                // it, and the console gets an explanation.
                if (sender instanceof Player p) {
                    // A player with no parameters gets usage text that echoes the verb as typed,
                    // plus a worked example.
                    if (args.length < 2) {
                        String verb = args[0].toLowerCase(Locale.ROOT);
                        Msg.send(sender, "<gray>Usage: </gray><yellow>/ac " + verb
                                + " t:<time> [r:<radius>] [u:<player>] [#preview]</yellow>");
                        Msg.send(sender, "<dark_gray>e.g. /ac rollback t:2h r:20 u:Griefer #preview</dark_gray>");
                        return true;
                    }
                    // Parameter tokens are read starting at index 1. A null result ends the
                    // command here with no further message from this method.
                    var params = RollbackEngine.parse(sender, args, 1);
                    if (params == null) return true;
                    // The engine receives the sender, the player's location, the parsed parameters
                    // and the direction flag.
                    plugin.rollback().run(sender, p.getLocation(), params, restore);
                } else {
                    Msg.send(sender, "<gray>Run this in-game — the area is centred on you.</gray>");
                    return true;
                }
            }
            // Test mode is keyed by UUID, and toggle returns the new state, which chooses between
            // the two replies.
            case "testmode", "test" -> {
                if (!requirePro(sender)) return true;
                requireTarget(sender, args, (s, t) -> {
                    boolean nowOn = plugin.testMode().toggle(t.getUniqueId());
                    if (nowOn) {
                        Msg.send(s, "<aqua>Test mode ON for " + t.getName() + ".</aqua>");
                        Msg.send(s, "<gray>Every check will report what it WOULD flag "
                                + "(marked <dark_gray>[test]</dark_gray>) but adds no suspicion "
                                + "and can never punish. Run </gray><yellow>/ac testmode "
                                + t.getName() + "</yellow><gray> again to turn it off.</gray>");
                    } else {
                        Msg.send(s, "<green>Test mode OFF for " + t.getName() + ".</green>"
                                + " <gray>Normal enforcement resumed.</gray>");
                    }
                });
            }
            // An appeal code is looked up across all bans, so it works without the player being
            // online.
            case "appeal" -> {
                if (!requirePro(sender)) return true;
                if (args.length < 2) {
                    Msg.send(sender, "<gray>Usage: /ac appeal <code></gray>"); return true;
                }
                // The ban store returns a ready-made text summary for a matching code, or null
                // when none matches.
                String result = plugin.bans().findByAppealCode(args[1]);
                Msg.send(sender, result != null ? "<white>" + result + "</white>"
                        : "<red>No ban found for code " + args[1] + ".</red>");
            }
            // unban has no licence gate; it checks the sentinel.admin permission itself.
            case "unban" -> unban(sender, args);
            // reset requires Pro and then also checks sentinel.admin inside the handler.
            case "reset" -> {
                if (!requirePro(sender)) return true;
                reset(sender, args);
            }
            // The only subcommand gated on Ultimate rather than Pro.
            case "dailyreport", "report" -> {
                if (!requireUltimate(sender)) return true;
                dailyReport(sender, args);
            }
            // These three fingerprint-config commands have no licence gate and check
            // sentinel.admin inside their handlers.
            case "clientmode", "client-mode" -> clientMode(sender, args);
            case "allowclient", "allow" -> allowClient(sender, args);
            case "denyclient", "deny", "disallow" -> denyClient(sender, args);
            // The target must be online because the probe acts on a live connection.
            case "probe" -> {
                if (!requirePro(sender)) return true;
                requireTarget(sender, args, this::probe);
            }
            // The ai handler has its own second-level dispatch on args[1].
            case "ai", "intel" -> { if (!requirePro(sender)) return true; aiCmd(sender, args); }
            // Listing presets is open to anyone who can run /ac; applying one needs sentinel.admin
            // inside presetCmd.
            case "preset" -> presetCmd(sender, args);
            case "commands", "cmds", "help" -> commandList(sender);
            case "strict" -> strictToggle(sender, args);
            // activate has no licence gate, since it is how a licence is obtained.
            case "activate" -> activate(sender, args);
            case "license", "lic" -> licenseInfo(sender);
            // Like verbose, this is a per-player toggle and does nothing for the console.
            case "alerts" -> {
                if (sender instanceof Player p) {
                    boolean on = plugin.alerts().toggleAlerts(p);
                    Msg.send(p, on ? "<green>Alerts enabled.</green>" : "<yellow>Alerts disabled.</yellow>");
                }
            }
            // reloadConfig re-reads config.yml. The reply warns that enabling or disabling checks
            // only takes effect after a restart.
            case "reload" -> {
                plugin.reloadConfig();
                Msg.send(sender, "<green>Configuration reloaded. (New check toggles require a restart.)</green>");
            }
            // Any unrecognised first word falls back to the short subcommand list.
            default -> help(sender);
        }
        return true;
    }

    /**
     * Shared by every subcommand that needs an online target in args[1]. It only calls the action
     * when that player resolves. onCommand has already returned on empty args, so args[0] is
     * always present here.
     */
    private void requireTarget(CommandSender sender, String[] args,
                               java.util.function.BiConsumer<CommandSender, Player> action) {
        if (args.length < 2) {
            // The usage line echoes args[0] as the sender typed it, so an alias such as "inspect"
            // appears as typed.
            Msg.send(sender, "<gray>Usage: /ac " + args[0] + " <player></gray>");
            return;
        }
        // Exact-name resolution, as in the standalone branch, so only a full online name works.
        Player target = plugin.getServer().getPlayerExact(args[1]);
        if (target == null) {
            Msg.send(sender, "<red>Player not online.</red>");
            return;
        }
        action.accept(sender, target);
    }

    /**
     * The short list from SUBS; commandList is the long, described version.
     */
    private void help(CommandSender s) {
        Msg.send(s, "<white>Commands:</white> <gray>" + String.join(", ", SUBS) + "</gray>");
    }

    /**
     * Full client-and-mod report for a player. Cheat clients either announce
     * themselves via custom payload channels (which we read live from the
     * client) or hide — and against Fabric/Forge they hide COMPLETELY: those
     * loaders never send mod metadata to the server, so a hidden-mod cheat is
     * indistinguishable from vanilla on the wire. We say that out loud instead
     * of pretending the server can see what the protocol won't reveal.
     */
    private void mods(CommandSender s, Player target) {
        // The PlayerData is updated in place below, so the live brand and channels gathered here
        // persist and later check and sus output sees them.
        PlayerData d = plugin.playerData().get(target);

        // Pull live data the packet listener may not have persisted yet:
        String liveBrand = target.getClientBrandName();
        // The stored brand is overwritten only by a non-blank live value, so a client that stops
        // sending a brand does not erase one captured earlier.
        if (liveBrand != null && !liveBrand.isBlank()) d.clientBrand = liveBrand;
        // Channels are lowercased before being added so they match the lowercase classification
        // below. Catching Throwable keeps a failure here from aborting the whole report.
        try {
            for (String c : target.getListeningPluginChannels()) {
                d.channels.add(c.toLowerCase(Locale.ROOT));
            }
        } catch (Throwable ignored) {
            // Channel listing is best effort.
        }

        // Three forms of the brand are used. raw is trimmed, brand is its lowercase form for
        // keyword tests, and shown is the escaped display text. For example " Vanilla " gives raw
        // "Vanilla" and brand "vanilla", and no brand at all shows "none sent".
        String raw = d.clientBrand == null ? "" : d.clientBrand.trim();
        String brand = raw.toLowerCase(Locale.ROOT);
        String shown = raw.isEmpty() ? "none sent" : plain(raw);

        Msg.send(s, "<white><bold>Client report — " + target.getName() + "</bold></white>");
        Msg.send(s, "<gray>Brand: <white>" + shown + "</white> " + brandNote(brand) + "</gray>");

        // The database match uses the brand exactly as stored plus the full channel set. A null
        // result means no signature matched.
        ClientDatabase.Match hit = ClientDatabase.match(d.clientBrand, d.channels);
        if (hit != null) {
            Msg.send(s, "<gray>Database: <gold>" + hit.name() + "</gold> "
                    + "<dark_gray>(" + hit.category() + " — " + plain(String.valueOf(hit.evidence())) + ")</dark_gray></gray>");
        } else {
            Msg.send(s, "<gray>Database: <green>no cheat-client signature matched</green></gray>");
        }

        // An empty channel set gets one grey line instead of a header with no entries under it.
        if (d.channels.isEmpty()) {
            Msg.send(s, "<dark_gray>Channels: none announced.</dark_gray>");
        } else {
            Msg.send(s, "<gray>Channels (" + d.channels.size() + "):</gray>");
            // Copying into a TreeSet lists channels alphabetically whatever order the stored set
            // keeps.
            for (String c : new java.util.TreeSet<>(d.channels)) {
                String kind = ClientDatabase.classifyChannel(c);
                // The classifier returns plain strings, and any kind not listed here is shown in
                // grey.
                String colour = switch (kind) {
                    case "cheat", "ghost" -> "<red>";
                    case "suspicious" -> "<gold>";
                    case "abusable" -> "<yellow>";
                    case "legit" -> "<green>";
                    default -> "<gray>";
                };
                Msg.send(s, "  " + colour + plain(c) + " <dark_gray>[" + kind + "]</dark_gray>");
            }
        }

        // Top three checks with a positive violation count, highest first, formatted "id xN" with
        // no decimals. For example speed 4.6 and reach 2.0 give "speed x5, reach x2".
        String topChecks = d.checkVl.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .limit(3)
                .map(e -> e.getKey() + " x" + String.format("%.0f", e.getValue()))
                .collect(Collectors.joining(", "));
        // Suspicion is printed as a whole number; the percentages below are derived from the same
        // value.
        Msg.send(s, "<gray>Behavior: suspicion <yellow>" + String.format("%.0f", d.suspicion) + "</yellow>"
                + (topChecks.isEmpty() ? " <dark_gray>(nothing flagged yet)</dark_gray>"
                : " <dark_gray>— " + topChecks + "</dark_gray>") + "</gray>");

        // Do not collapse these axes. Client identity is supporting evidence;
        // behaviour is the decisive signal in the overall number.
        int clientRisk = 0;
        // The database category sets a base client risk. The enum switch has no default, so adding
        // a category to the enum makes this switch fail to compile until it is mapped.
        if (hit != null) {
            clientRisk = switch (hit.category()) {
                case CHEAT, GHOST -> 90;
                case ABUSABLE -> 35;
                case AMBIGUOUS -> 25;
                case LEGIT -> 0;
            };
        }
        // Each channel can only raise client risk through Math.max, never add to it. An AMBIGUOUS
        // match (25) plus one abusable channel (30) gives 30, not 55.
        for (String c : d.channels) {
            int score = switch (ClientDatabase.classifyChannel(c)) {
                case "cheat", "ghost" -> 90;
                case "suspicious" -> 55;
                case "abusable" -> 30;
                default -> 0;
            };
            clientRisk = Math.max(clientRisk, score);
        }
        // A missing or non-positive ban threshold falls back to 140, so the division below never
        // uses zero or a negative denominator.
        double banAt = plugin.getConfig().getDouble("suspicion.thresholds.ban", 140);
        if (banAt <= 0) banAt = 140;
        // Behaviour risk is suspicion as a share of the ban threshold, capped at 100. Suspicion 70
        // with banAt 140 gives 50.
        int behaviourRisk = (int) Math.round(Math.min(100, d.suspicion / banAt * 100));
        // Behaviour weighs 0.65 and client identity 0.35. Client 90 and behaviour 50 give 31.5 +
        // 32.5 = 64, which riskColour shows in yellow because it is at least 35 and below 70.
        int overall = (int) Math.round(Math.min(100, clientRisk * 0.35 + behaviourRisk * 0.65));
        // band and riskColour share the 35 and 70 cut-offs, so the word label and the colour
        // always agree.
        Msg.send(s, "<white><bold>Client Risk:</bold></white> " + band(clientRisk));
        Msg.send(s, "<white><bold>Behavior Risk:</bold></white> " + band(behaviourRisk));
        Msg.send(s, "<white><bold>Overall Risk:</bold></white> " + riskColour(overall) + overall + "%");
        Msg.send(s, "<dark_gray>Client identification is supporting evidence, not proof of cheating.</dark_gray>");

        // verdict gets the lowercased brand, so its keyword and equality tests are
        // case-insensitive.
        Msg.send(s, verdict(brand, d, hit));
        Msg.send(s, "<dark_gray>" + ClientDatabase.size() + " signatures loaded. Fabric/Forge hide their "
                + "mod list from servers by protocol — a hidden cheat looks identical to vanilla here; "
                + "trust behavior.</dark_gray>");
    }

    /**
     * Rules are tried in order and the first match wins. A brand containing a loader keyword gets
     * the loader note even if it also contains a known-client keyword, and anything unmatched is
     * flagged in gold as unrecognised.
     */
    private String brandNote(String brand) {
        // An empty string here means the client sent no brand or only whitespace, because the
        // caller trims.
        if (brand.isEmpty()) return "<dark_gray>(bots & some proxies send no brand)</dark_gray>";
        if (brand.contains("fabric")) return "<dark_gray>(Fabric loader — mod list hidden from server)</dark_gray>";
        if (brand.contains("forge") || brand.contains("fml")) return "<dark_gray>(Forge loader — mod list hidden)</dark_gray>";
        if (brand.contains("quilt")) return "<dark_gray>(Quilt loader — mod list hidden)</dark_gray>";
        // Equality, not contains, so a brand that merely includes "vanilla" falls through to the
        // later rules.
        if (brand.equals("vanilla")) return "<dark_gray>(reports vanilla)</dark_gray>";
        if (brand.contains("lunar") || brand.contains("badlion") || brand.contains("feather")
                || brand.contains("labymod") || brand.contains("optifine"))
            return "<dark_gray>(known client)</dark_gray>";
        return "<gold>(unrecognised)</gold>";
    }

    /** The honest, tiered conclusion. Never claims certainty it doesn't have. */
    private String verdict(String brand, PlayerData d, ClientDatabase.Match hit) {
        // An identified cheat client rides the kick→ban ladder.
        if (hit != null && hit.category().isActionable()) {
            // Verdicts are tried in a fixed priority: actionable database match, spoofed vanilla
            // brand, suspicious behaviour, modded loader, then clean. Only the first that holds is
            // returned.
            return "<red>Verdict: identified cheat client — handled by the kick→ban ladder.</red>";
        }
        // Spoofed brand: a client identifying as "vanilla" while announcing mod
        // channels is running something non-vanilla.
        boolean spoof = brand.equals("vanilla") && !d.channels.isEmpty();
        if (spoof) {
            return "<gold>Verdict: brand says vanilla but mod channels are present — likely a spoofed client.</gold>";
        }
        // This uses half the kick threshold, not the ban threshold used for the risk percentages.
        // With the default kick of 70, suspicion of 35 or more gives the watch verdict.
        if (d.suspicion >= plugin.getConfig().getDouble("suspicion.thresholds.kick", 70) * 0.5) {
            return "<gold>Verdict: client looks clean, but behavior is suspicious — watch /sus and evidence.</gold>";
        }
        // Reached only with no actionable match, no spoof and low suspicion, so a loader brand by
        // itself gives a non-actionable yellow verdict.
        if (brand.contains("fabric") || brand.contains("forge") || brand.contains("quilt")) {
            return "<yellow>Verdict: modded loader, mods not enumerable. No cheat behavior yet — not actionable on client alone.</yellow>";
        }
        return "<green>Verdict: nothing suspicious about this client so far.</green>";
    }

    /**
     * Reports the plugin description's version, the number of registered checks and TPS to one
     * decimal.
     */
    private void info(CommandSender s) {
        Msg.send(s, "<white>Sentinel</white> <gray>v" + plugin.getDescription().getVersion()
                + " — " + plugin.checks().getChecks().size() + " checks active, TPS "
                + String.format("%.1f", plugin.ticks().tps()) + "</gray>");
    }

    /**
     * Prints one line per source from IntegrationReport with its name, version and contribution,
     * then a fixed closing note.
     */
    private void integrations(CommandSender s) {
        Msg.send(s, "<white><bold>Sentinel collaboration profile</bold></white> <dark_gray>- one native runtime</dark_gray>");
        for (IntegrationReport.Source source : IntegrationReport.sources()) {
            Msg.send(s, " <yellow>" + source.name() + " " + source.version()
                    + "</yellow> <dark_gray>-></dark_gray> <gray>" + source.contribution() + "</gray>");
        }
        Msg.send(s, "<dark_gray>Reference concepts were reimplemented behind Sentinel's single "
                + "packet/scoring pipeline; foreign plugin mains and bytecode are not embedded.</dark_gray>");
    }

    /**
     * Sums suspicion over every PlayerData that playerData().all() returns; the player count comes
     * from the same map.
     */
    private void stats(CommandSender s) {
        double totalSus = plugin.playerData().all().values().stream()
                .mapToDouble(d -> d.suspicion).sum();
        Msg.send(s, "<gray>Players tracked: <white>" + plugin.playerData().all().size()
                + "</white> — combined suspicion: <white>" + String.format("%.0f", totalSus)
                + "</white> — TPS: <white>" + String.format("%.2f", plugin.ticks().tps()) + "</white></gray>");
    }

    /**
     * The headline figure uses the same ban-threshold percentage and the same fallback to 140 as
     * the behaviour risk in mods.
     */
    private void susPlayer(CommandSender s, Player t) {
        PlayerData d = plugin.playerData().get(t);
        double banAt = plugin.getConfig().getDouble("suspicion.thresholds.ban", 140);
        if (banAt <= 0) banAt = 140;
        // For example suspicion 210 against banAt 140 is 150%, which the Math.min cap shows as
        // 100%.
        int overall = (int) Math.round(Math.min(100, d.suspicion / banAt * 100));
        Msg.send(s, "<white><bold>Player:</bold></white> <white>" + t.getName() + "</white>");
        Msg.send(s, "<white><bold>Suspicion:</bold></white> "
                + riskColour(overall) + overall + "%");

        // Group contributing checks into Combat / Movement / Player / World and
        // show each as a weighted 0-100% of the ban threshold.
        Map<String, List<Map.Entry<String, Double>>> byCategory = new LinkedHashMap<>();
        // Seeding a LinkedHashMap fixes the display order Combat, Movement, Player, World.
        // categoryOf returns only these four names, so computeIfAbsent below always finds a seeded
        // list.
        for (String cat : List.of("Combat", "Movement", "Player", "World")) {
            byCategory.put(cat, new java.util.ArrayList<>());
        }
        for (Map.Entry<String, Double> e : d.checkVl.entrySet()) {
            // Only checks with a positive violation count contribute.
            if (e.getValue() <= 0) continue;
            // Each check's id is mapped to its category by the package of its implementing class.
            byCategory.computeIfAbsent(categoryOf(e.getKey()), k -> new java.util.ArrayList<>()).add(e);
        }
        // Each per-check percentage is taken against the same ban threshold as the headline.
        double denom = banAt;
        boolean any = false;
        for (Map.Entry<String, List<Map.Entry<String, Double>>> cat : byCategory.entrySet()) {
            if (cat.getValue().isEmpty()) continue;
            any = true;
            // At most four checks per category, ordered by raw violation count rather than by the
            // weighted percentage shown next to them.
            String line = cat.getValue().stream()
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .limit(4)
                    .map(e -> {
                        double weight = weightOf(e.getKey());
                        // Per-check share is violation count times configured weight over the ban
                        // threshold, capped at 100. Count 10, weight 3.5 and banAt 140 give
                        // 35/140, which is 25%.
                        int pct = (int) Math.round(Math.min(100, e.getValue() * weight / denom * 100));
                        return "<white>" + prettyCheck(e.getKey()) + "</white> <yellow>" + pct + "%</yellow>";
                    })
                    .collect(Collectors.joining("<gray>, </gray>"));
            Msg.send(s, "<white><bold>" + cat.getKey() + ":</bold></white> " + line);
        }
        // any is set only when at least one category had a positive entry, so this line replaces
        // an empty breakdown.
        if (!any) {
            Msg.send(s, "<gray>No check has contributed to this player's score.</gray>");
        }

        // Total suspicious actions = sum of every check's violation count.
        int actions = (int) Math.round(d.checkVl.values().stream().mapToDouble(Double::doubleValue).sum());
        Msg.send(s, "<white><bold>Evidence:</bold></white> <white>" + actions + "</white> "
                + "<gray>suspicious action" + (actions == 1 ? "" : "s") + "</gray>");
        if (!d.recentDetails.isEmpty()) {
            // A copy is reversed so the stored recentDetails stays in its original order.
            List<String> recent = new java.util.ArrayList<>(d.recentDetails);
            // After reversing, the last-stored entries come first, and only three are shown, each
            // escaped with plain.
            Collections.reverse(recent);
            Msg.send(s, "<white><bold>Recent:</bold></white> <gray>"
                    + String.join("<dark_gray>, </dark_gray><gray>", recent.stream().limit(3).map(SentinelCommand::plain).toList()) + "</gray>");
        }
    }

    /** The plugin intelligence layer: overview, a player's investigation
     *  report, the cross-player pattern miner, the daily report, free-form
     *  questions, and a snapshot export for the web dashboard. */
    private void aiCmd(CommandSender s, String[] args) {
        // Null or disabled both give the same hint, which points at the config key and a reload.
        dev.sentinel.ai.AiEngine ai = plugin.ai();
        if (ai == null || !ai.enabled()) {
            Msg.send(s, "<red>The intelligence layer is off.</red> <gray>Enable it "
                    + "with <white>ai.enabled: true</white> in config.yml, then "
                    + "/ac reload.</gray>");
            return;
        }
        // With no second word the overview is shown.
        String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "overview";
        switch (sub) {
            case "overview", "status" -> aiOverview(s, ai);
            case "report", "daily", "summary" -> {
                // Unparseable hours fall back to 24, and Math.max keeps at least one hour, so "/ac
                // ai report 0" reports the last hour.
                long hours = args.length > 2 ? parseInt(args[2], 24) : 24;
                for (String line : ai.dailySummary(Math.max(1, hours))) Msg.send(s, line);
            }
            case "patterns", "mine" -> aiPatterns(s, ai);
            case "export" -> aiExport(s, ai);
            case "ask", "why" -> {
                if (args.length < 3) {
                    Msg.send(s, "<gray>Ask a question, e.g. <white>/ac ai ask who is most "
                            + "suspicious</white> or <white>/ac ai ask did lag cause "
                            + "detections</white></gray>");
                    return;
                }
                // Every word after "ask" is rejoined with single spaces into one question string.
                String q = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
                for (String line : dev.sentinel.ai.AiAssistant.answer(plugin, ai, q)) {
                    Msg.send(s, line);
                }
            }
            // Any other second word is taken as a player name. A player whose name equals a
            // keyword such as "export" is caught by that case first.
            default -> {
                Player t = plugin.getServer().getPlayerExact(args[1]);
                if (t == null) {
                    Msg.send(s, "<red>" + args[1] + " is not online.</red> "
                            + "<gray>The AI reasons over live behaviour; ask the dashboard's "
                            + "Ask Sentinel chat to explain them for stored history.</gray>");
                    return;
                }
                // The investigation needs the live Player, so offline names get the message above
                // instead.
                for (String line : ai.investigate(t).render()) Msg.send(s, line);
            }
        }
    }

    private void aiOverview(CommandSender s, dev.sentinel.ai.AiEngine ai) {
        // Each entry pairs a display name with its report; the list size is taken as the online
        // count.
        List<Map.Entry<String, dev.sentinel.ai.InvestigationReport>> list = ai.overview();
        Msg.send(s, "<dark_gray>──────────────────────────────</dark_gray>");
        Msg.send(s, "<white><bold>Sentinel AI — live overview</bold></white> "
                + "<dark_gray>(" + list.size() + " online, "
                + ai.profiles().all().size() + " profiles learned)</dark_gray>");
        if (list.isEmpty()) {
            Msg.send(s, "<gray>Nobody is online to analyse.</gray>");
            return;
        }
        for (Map.Entry<String, dev.sentinel.ai.InvestigationReport> e : list) {
            dev.sentinel.ai.InvestigationReport r = e.getValue();
            // The report's own risk colour and label style each row, and the score is rounded to a
            // whole percent.
            Msg.send(s, "  " + r.risk.colour + "▍ <white>" + e.getKey() + "</white> "
                    + "<dark_gray>(" + r.risk.label + ", " + Math.round(r.score) + "%, "
                    + r.detectionCount + " detections)</dark_gray>");
        }
        Msg.send(s, "<dark_gray>Drill into anyone with <yellow>/ac ai <player></yellow>.</dark_gray>");
    }

    private void aiPatterns(CommandSender s, dev.sentinel.ai.AiEngine ai) {
        // Mined patterns are shown by description only; no player names are printed.
        List<dev.sentinel.ai.PatternMiner.Pattern> found = ai.patterns().mine();
        Msg.send(s, "<white><bold>Cross-player pattern mining</bold></white>");
        if (found.isEmpty()) {
            Msg.send(s, "<gray>No shared behavioural signature stands out yet. This "
                    + "needs several players with mature baselines before it can say "
                    + "anything useful.</gray>");
            return;
        }
        for (dev.sentinel.ai.PatternMiner.Pattern p : found) {
            Msg.send(s, "  <gray>•</gray> <gold>" + p.describe() + "</gold>");
        }
        Msg.send(s, "<dark_gray>A research lead, not an accusation: no existing check "
                + "classifies this behaviour, and matching players are deliberately not "
                + "named.</dark_gray>");
    }

    private void aiExport(CommandSender s, dev.sentinel.ai.AiEngine ai) {
        try {
            // Unlike export, this writes on the calling thread with no scheduler hop.
            java.nio.file.Path dir = plugin.getDataFolder().toPath().resolve("ai");
            java.nio.file.Files.createDirectories(dir);
            // The millisecond timestamp in the file name makes each export a new file instead of
            // overwriting the previous one.
            java.nio.file.Path out = dir
                    .resolve("intelligence-" + System.currentTimeMillis() + ".json");
            java.nio.file.Files.writeString(out, ai.exportJson(),
                    java.nio.charset.StandardCharsets.UTF_8);
            Msg.send(s, "<green>Wrote AI intelligence snapshot to</green> "
                    + "<white>" + out.getFileName() + "</white> "
                    + "<gray>(plugins/Sentinel/ai/)</gray>");
            Msg.send(s, "<dark_gray>This is the payload the web dashboard will "
                    + "consume.</dark_gray>");
        } catch (Exception e) {
            // Any failure, from creating the folder to writing, is shown with the exception
            // message.
            Msg.send(s, "<red>Export failed: " + e.getMessage() + "</red>");
        }
    }

    /**
     * Linear scan over the registered checks. The category comes from the suffix of the check
     * class's Java package, so a class in "...checks.combat" is Combat.
     */
    private String categoryOf(String checkId) {
        for (Check c : plugin.checks().getChecks()) {
            if (c.id().equals(checkId)) {
                String pkg = c.getClass().getPackageName();
                if (pkg.endsWith(".combat")) return "Combat";
                if (pkg.endsWith(".movement")) return "Movement";
                if (pkg.endsWith(".world")) return "World";
                return "Player";
            }
        }
        // An id that matches no registered check, such as a packet-engine flag, is counted under
        // Player.
        return "Player";
    }

    /**
     * Weight lookup order: checks.<id>.weight, then packet.<id>.weight, then 1.0 when neither is
     * set.
     */
    private double weightOf(String checkId) {
        return plugin.getConfig().getDouble("checks." + checkId + ".weight",
                plugin.getConfig().getDouble("packet." + checkId + ".weight", 1.0));
    }

    /**
     * Splits on hyphens and uppercases parts of one or two characters while only capitalising
     * longer ones. "reach-a" becomes "Reach A", "auto-cps" becomes "Auto Cps", and "a--b" becomes
     * "A B" because empty parts are skipped.
     */
    private static String prettyCheck(String id) {
        String[] parts = id.split("-");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.length() <= 2 ? p.toUpperCase(Locale.ROOT)
                    : Character.toUpperCase(p.charAt(0)) + p.substring(1));
        }
        return sb.toString();
    }

    /**
     * Shares the 70 and 35 cut-offs with band; values below 35, including negatives, are green.
     */
    private static String riskColour(int pct) {
        if (pct >= 70) return "<red>";
        if (pct >= 35) return "<yellow>";
        return "<green>";
    }

    /**
     * Word labels on the same scale as riskColour.
     */
    private static String band(int pct) {
        if (pct >= 70) return "<red>High</red>";
        if (pct >= 35) return "<yellow>Medium</yellow>";
        return "<green>Low</green>";
    }

    /**
     * Public, unlike the other handlers. Keeps players with suspicion above 0.5, sorts descending
     * and keeps at most ten.
     */
    public void sus(CommandSender s) {
        List<PlayerData> top = plugin.playerData().all().values().stream()
                .filter(d -> d.suspicion > 0.5)
                .sorted(Comparator.comparingDouble((PlayerData d) -> d.suspicion).reversed())
                .limit(10).collect(Collectors.toList());
        if (top.isEmpty()) {
            Msg.send(s, "<green>No suspicious players online. All quiet.</green>");
            return;
        }
        Msg.send(s, "<white>Most suspicious players:</white>");
        int i = 1;
        for (PlayerData d : top) {
            // Same top-three "id xN" summary as in mods. When nothing has a positive count the row
            // says the score came from fingerprint or behaviour.
            String why = d.checkVl.entrySet().stream()
                    .filter(e -> e.getValue() > 0)
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .limit(3)
                    .map(e -> e.getKey() + " x" + String.format("%.0f", e.getValue()))
                    .collect(Collectors.joining(", "));
            // The post-increment numbers rows from 1 in the order shown.
            s.sendMessage(Msg.mm(" <gray>" + (i++) + ".</gray> <white>" + d.name + "</white> "
                    + "<yellow>" + String.format("%.0f", d.suspicion) + "</yellow> "
                    + "<dark_gray>" + (why.isEmpty() ? "fingerprint/behavior" : why) + "</dark_gray>"));
        }
    }

    /**
     * Compact one-player view: suspicion to one decimal, live ping, escaped brand or "unknown",
     * and the channel count.
     */
    private void check(CommandSender s, Player t) {
        PlayerData d = plugin.playerData().get(t);
        Msg.send(s, "<white>" + t.getName() + "</white> <gray>— suspicion <yellow>"
                + String.format("%.1f", d.suspicion) + "</yellow>, ping <white>" + t.getPing()
                + "ms</white>, brand <white>" + (d.clientBrand == null ? "unknown" : plain(d.clientBrand))
                + "</white>, channels <white>" + d.channels.size() + "</white></gray>");
        // The channel names are joined first and then escaped in one pass.
        if (!d.channels.isEmpty()) {
            s.sendMessage(Msg.mm(" <dark_gray>channels: " + plain(String.join(", ", d.channels)) + "</dark_gray>"));
        }
        // Unlike the summaries elsewhere, every positive check is listed here, with no limit,
        // highest first.
        d.checkVl.entrySet().stream()
                .filter(e -> e.getValue() > 0)
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .forEach(e -> s.sendMessage(Msg.mm(" <gray>" + e.getKey() + ":</gray> "
                        + "<yellow>x" + String.format("%.0f", e.getValue()) + "</yellow>")));
    }

    /**
     * The requested count is capped at 50 before asking the evidence log for the newest entries.
     */
    private void logs(CommandSender s, Player t, int n) {
        List<String> lines = plugin.evidence().tail(t.getUniqueId(), Math.min(n, 50));
        if (lines.isEmpty()) {
            Msg.send(s, "<green>No evidence on record for " + t.getName() + ".</green>");
            return;
        }
        Msg.send(s, "<white>Last " + lines.size() + " evidence entries for " + t.getName() + ":</white>");
        // Angle brackets are swapped for look-alike glyphs so stored evidence text is shown
        // literally rather than read as MiniMessage tags.
        for (String line : lines) s.sendMessage(Msg.mm("<dark_gray>" + line.replace("<", "‹").replace(">", "›") + "</dark_gray>"));
    }

    /**
     * Five history counts are read separately by type key. Fast rejoins are counted, but the line
     * says they are recorded only.
     */
    private void history(CommandSender s, Player t) {
        BanStore bans = plugin.bans();
        Msg.send(s, "<white>" + t.getName() + "</white> <gray>— kicks: <white>" + bans.history(t.getUniqueId(), "kick")
                + "</white>, tempbans: <white>" + bans.history(t.getUniqueId(), "tempban")
                + "</white>, client kicks: <white>" + bans.history(t.getUniqueId(), "fingerprint-kick")
                + "</white>, bans: <white>" + bans.history(t.getUniqueId(), "ban")
                + "</white>, fast rejoins: <white>" + bans.history(t.getUniqueId(), "fast-reconnect")
                + "</white> <dark_gray>(record-only, never punished)</dark_gray></gray>");
    }


    /** Console/staff lookup of a name in the record store (works for offline players). Async. */
    private void lookup(CommandSender s, String name) {
        // The store check runs on the main thread before any async work is scheduled.
        var store = plugin.records();
        if (store == null) { Msg.send(s, "<red>Record store unavailable.</red>"); return; }
        // The name lookup runs off the main thread, and runTask brings the result back to send the
        // reply.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            var r = store.lookupByName(name);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // A missing record ends the reply at this line.
                if (r == null) { Msg.send(s, "<red>No record for " + name + ".</red>"); return; }
                Msg.send(s, "<white>" + r.name + "</white> <gray>— status</gray> <yellow>" + r.status + "</yellow>");
                s.sendMessage(Msg.mm(" <gray>uuid:</gray> <white>" + r.uuid + "</white>"));
                // nz turns null fields into "?", and the client-sent brand is also escaped.
                s.sendMessage(Msg.mm(" <gray>ip:</gray> <white>" + nz(r.lastIp) + "</white>"
                        + "  <gray>brand:</gray> <white>" + plain(nz(r.brand)) + "</white>"));
                s.sendMessage(Msg.mm(" <gray>alerts:</gray> <white>" + r.alertCount + "</white>"
                        + "  <gray>peak suspicion:</gray> <white>" + String.format("%.0f", r.peakSuspicion) + "</white>"));
                // The ban line appears only when the record carries a ban code.
                if (r.banCode != null)
                    s.sendMessage(Msg.mm(" <gray>ban code:</gray> <aqua>" + r.banCode + "</aqua>"
                            + "  <gray>reason:</gray> <white>" + nz(r.banReason) + "</white>"));
                // Stored epoch milliseconds are shown in the server's local time through fmt.
                s.sendMessage(Msg.mm(" <gray>first seen:</gray> <white>" + fmt(r.firstSeen) + "</white>"
                        + "  <gray>last seen:</gray> <white>" + fmt(r.lastSeen) + "</white>"));
            });
        });
    }

    /** Accounts that have connected from the same IP(s) as a player. Async. */
    private void alts(CommandSender s, String name) {
        var store = plugin.records();
        if (store == null) { Msg.send(s, "<red>Record store unavailable.</red>"); return; }
        // The feature switch defaults to true when the key is absent from config.
        if (!plugin.getConfig().getBoolean("alts.enabled", true)) {
            Msg.send(s, "<yellow>Alt-account correlation is disabled (alts.enabled: false).</yellow>");
            return;
        }
        Msg.send(s, "<gray>Looking up linked accounts for " + name + "…</gray>");
        // Everything up to building the reply lines runs off the main thread, including one record
        // lookup per linked account.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            var target = store.lookupByName(name);
            if (target == null) {
                plugin.getServer().getScheduler().runTask(plugin,
                        () -> Msg.send(s, "<red>No record for " + name + ".</red>"));
                return;
            }
            // Linked accounts are looked up by the target's UUID, so the stored name is only the
            // entry point.
            UUID targetUuid = UUID.fromString(target.uuid);
            // IP addresses this player has, then accounts that also used them.
            var merged = new LinkedHashMap<String, RecordStore.IpLink>();
            // For each IP key the target has used, other accounts seen on that key are gathered.
            for (String key : store.ipKeysForUuid(targetUuid)) {
                for (RecordStore.IpLink l
                        : store.linkedAccounts(key, targetUuid, 0)) {
                    // Merging by account UUID lists an account seen on two shared IPs once,
                    // keeping the link with the later lastSeen.
                    merged.merge(l.uuid, l, (a, b) -> a.lastSeen >= b.lastSeen ? a : b);
                }
            }
            List<RecordStore.IpLink> results = new java.util.ArrayList<>(merged.values());
            // Newest activity first, by lastSeen descending.
            results.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));

            // Resolve ban status for each linked account off the main thread.
            List<String> lines = new java.util.ArrayList<>();
            for (var l : results) {
                RecordStore.Record other;
                // A stored UUID that does not parse is treated as having no record, so that
                // account shows as not banned.
                try { other = store.lookupByUuid(UUID.fromString(l.uuid)); } catch (IllegalArgumentException ignored) { other = null; }
                // Both permanent and temporary bans count as banned for the red tag.
                boolean banned = other != null && ("banned".equals(other.status) || "tempbanned".equals(other.status));
                lines.add(" <white>" + l.name + "</white>"
                        + (banned ? " <red>(BANNED)</red>" : "")
                        + " <gray>first:</gray> <white>" + fmt(l.firstSeen) + "</white>"
                        + "  <gray>last:</gray> <white>" + fmt(l.lastSeen) + "</white>");
            }

            // The finished lines go back to the main thread for sending.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (lines.isEmpty()) {
                    Msg.send(s, "<green>No accounts linked to " + target.name
                            + " within alts.link-window-days.</green>");
                    return;
                }
                Msg.send(s, "<white><bold>Accounts linked to " + target.name + "</bold></white> "
                        + "<dark_gray>— same IP within the link window. Shared IPs are common "
                        + "and legitimate; treat this as a lead, not proof.</dark_gray>");
                for (String line : lines) s.sendMessage(Msg.mm(line));
            });
        });
    }

    /** Dump all stored records to a CSV in plugins/Sentinel/exports/. Async. */
    private void export(CommandSender s) {
        // The CSV is built and written off the main thread, and only the result message comes back
        // through runTask.
        var store = plugin.records();
        if (store == null) { Msg.send(s, "<red>Record store unavailable.</red>"); return; }
        Msg.send(s, "<gray>Exporting records…</gray>");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            var rows = store.recent(100000);
            java.nio.file.Path dir = plugin.getDataFolder().toPath().resolve("exports");
            try {
                java.nio.file.Files.createDirectories(dir);
                // A millisecond timestamp keeps each export in its own file.
                java.nio.file.Path file = dir.resolve("records-" + System.currentTimeMillis() + ".csv");
                // Column order in this header must match the append order below.
                StringBuilder sb = new StringBuilder("name,uuid,status,ban_code,alerts,peak_suspicion,brand,ip,first_seen,last_seen\n");
                for (var r : rows) {
                    // Text fields go through csv quoting. Suspicion uses Locale.ROOT so the
                    // decimal separator is always ".", since a locale comma would split the value
                    // into two columns. Times stay raw epoch milliseconds.
                    sb.append(csv(r.name)).append(',').append(csv(r.uuid)).append(',').append(csv(r.status))
                      .append(',').append(csv(r.banCode)).append(',').append(r.alertCount).append(',')
                      .append(String.format(Locale.ROOT, "%.1f", r.peakSuspicion)).append(',')
                      .append(csv(r.brand)).append(',').append(csv(r.lastIp)).append(',')
                      .append(r.firstSeen).append(',').append(r.lastSeen).append('\n');
                }
                // writeString with no charset argument writes UTF-8.
                java.nio.file.Files.writeString(file, sb.toString());
                // Copied into a local so the lambda below captures an effectively final value.
                int n = rows.size();
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Msg.send(s, "<green>Exported " + n + " records to</green> <white>" + file + "</white>"));
            } catch (Exception ex) {
                // Any failure, including creating the folder, is reported on the main thread with
                // the exception message.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Msg.send(s, "<red>Export failed: " + ex.getMessage() + "</red>"));
            }
        });
    }


    /**
     * Replay clip access:
     *   /ac replay <player>           list this player's stored clips (newest first)
     *   /ac replay view <player> <n>  view clip number n for a player (n starts at 1)
     *   /ac replay view <id>          view a clip by its id
     *   /ac replay export <id>        write a clip to plugins/Sentinel/replays/*.json
     * Viewing shows the evidence summary and writes the frames to a file staff
     * can open.
     */
    private void replay(CommandSender s, String[] args) {
        // The branch order below decides how arguments are read, so reordering changes meaning.
        var store = plugin.records();
        if (store == null) { Msg.send(s, "<red>Record store unavailable.</red>"); return; }
        // /ac replay view <player> <n>  — view the nth clip for a player (n starts at 1)
        if (args.length >= 4 && args[1].equalsIgnoreCase("view")
                && parseInt(args[2], -1) < 0) {
            // Taken only when args[2] does not parse as a non-negative number. "/ac replay view
            // Steve 2" gives clip 2 for Steve, while "/ac replay view 42 3" goes to the id branch
            // as id 42 and the 3 is ignored.
            replayViewBySeq(s, store, args[2], parseInt(args[3], -1));
            return;
        }
        // /ac replay view <id>
        if (args.length >= 3 && args[1].equalsIgnoreCase("view")) {
            // A negative or unparseable id is rejected with usage for both view forms.
            int id = parseInt(args[2], -1);
            if (id < 0) { Msg.send(s, "<gray>Usage: /ac replay view <id>  ·  /ac replay view <player> <n></gray>"); return; }
            replayView(s, store, id);
            return;
        }
        // /ac replay export <id>  — write a clip to plugins/Sentinel/replays/*.json
        if (args.length >= 3 && args[1].equalsIgnoreCase("export")) {
            // Export needs a numeric id; player-plus-number is not accepted here.
            int id = parseInt(args[2], -1);
            if (id < 0) { Msg.send(s, "<gray>Usage: /ac replay export <id></gray>"); return; }
            replayExport(s, store, id);
            return;
        }
        // /ac replay <player>
        if (args.length < 2) {
            // With only "replay" typed, all four forms are listed.
            Msg.send(s, "<gray>Usage: /ac replay <player>  ·  /ac replay view <id>  ·  /ac replay view <player> <n>  ·  /ac replay export <id></gray>");
            return;
        }
        String name = args[1];
        // Online resolution is done before the async hop, so the server's player list is read on
        // the command thread.
        Player online = plugin.getServer().getPlayerExact(name);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // For an offline name the store is looked up twice on the async thread: the first
            // lookup decides whether a record exists, the second supplies the UUID.
            UUID playerId = online != null ? online.getUniqueId()
                    : (store.lookupByName(name) != null ? UUID.fromString(store.lookupByName(name).uuid) : null);
            // Neither online nor on record, so there is nothing to list.
            if (playerId == null) {
                plugin.getServer().getScheduler().runTask(plugin,
                        () -> Msg.send(s, "<red>No record for " + name + ".</red>"));
                return;
            }
            var clips = store.recentReplays(playerId, 15);
            // Clip metadata is fetched off-thread and sent from the main thread.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (clips.isEmpty()) {
                    Msg.send(s, "<green>No replay clips stored for " + name + ".</green>");
                    return;
                }
                Msg.send(s, "<white><bold>Replay clips — " + name + "</bold></white> "
                        + "<dark_gray>(newest first)</dark_gray>");
                for (var m : clips) {
                    // Each row shows the per-player sequence number used by "view <player> <n>"
                    // and the global id used by "view <id>" and export.
                    s.sendMessage(Msg.mm(" <gold>#" + m.seq + "</gold> "
                            + "<dark_gray>(id " + m.id + ")</dark_gray> <gray>" + fmt(m.time) + "</gray> "
                            + "<white>" + m.checkId + "</white> "
                            + "<dark_gray>" + m.frames + "f · " + (m.detail == null ? "" : m.detail.replace("<", "‹").replace(">", "›")) + "</dark_gray>"));
                }
                // The hint names both view forms so staff can use either number.
                Msg.send(s, "<dark_gray>View: /ac replay view " + name + " <#>  (or by id: /ac replay view <id>)</dark_gray>");
            });
        });
    }

    /** Writes one self-contained JSON file per clip: the clip metadata plus its
     *  stored frame data. */
    private void replayExport(CommandSender s, RecordStore store, int id) {
        // The whole lookup and write runs asynchronously; only the replies hop back.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            var c = store.getReplay(id);
            if (c == null) {
                plugin.getServer().getScheduler().runTask(plugin,
                        () -> Msg.send(s, "<red>No replay #" + id + ".</red>"));
                return;
            }
            try {
                java.nio.file.Path dir = plugin.getDataFolder().toPath().resolve("replays");
                java.nio.file.Files.createDirectories(dir);
                // Re-exporting the same clip overwrites the same file, since the name is built
                // from the id and player name.
                java.nio.file.Path out = dir.resolve("replay-" + c.id + "-" + c.name + ".json");
                // Header fields wrap the stored frame data under "data".
                String json = "{\"id\":" + c.id
                        + ",\"player\":\"" + esc(c.name) + "\""
                        + ",\"uuid\":\"" + esc(c.uuid) + "\""
                        + ",\"check\":\"" + esc(c.checkId) + "\""
                        + ",\"detail\":\"" + esc(c.detail) + "\""
                        + ",\"time\":" + c.time
                        + ",\"frames\":" + c.frames
                        + ",\"data\":" + (c.data == null || c.data.isBlank() ? "[]" : c.data)
                        + "}";
                // Header text fields go through esc, while the stored frame data is inserted as
                // is, so the file is valid JSON only if that data already is. Null or blank data
                // becomes an empty array.
                java.nio.file.Files.writeString(out, json, java.nio.charset.StandardCharsets.UTF_8);
                // The reply path is relative to the plugins folder rather than the full path the
                // file was written to.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Msg.send(s, "<green>Exported replay #" + c.id + "</green> <gray>(" + c.frames
                                + " frames) to</gray> <white>plugins/Sentinel/replays/" + out.getFileName()
                                + "</white>"));
            } catch (Exception ex) {
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        Msg.send(s, "<red>Export failed: " + ex.getMessage() + "</red>"));
            }
        });
    }

    /** Minimal JSON string escaping for the export metadata fields. */
    private static String esc(String v) {
        // Null becomes an empty string, so the JSON still gets a quoted "" field.
        if (v == null) return "";
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled a second time. "a\"b" becomes a\\\"b.
        return v.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Fetches by global id, writes the frame data to <id>.json, and then reports from the main
     * thread.
     */
    private void replayView(CommandSender s, RecordStore store, int id) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            var c = store.getReplay(id);
            if (c == null) {
                plugin.getServer().getScheduler().runTask(plugin,
                        () -> Msg.send(s, "<red>No replay #" + id + ".</red>"));
                return;
            }
            // Write the frames to one file per replay id; on failure, error says why.
            String path = null, error = null;
            try {
                java.nio.file.Path dir = plugin.getDataFolder().toPath().resolve("replays");
                java.nio.file.Files.createDirectories(dir);
                // Viewing a clip again overwrites the same file.
                java.nio.file.Path file = dir.resolve(id + ".json");
                // Missing frame data is written as an empty object.
                java.nio.file.Files.writeString(file, c.data == null ? "{}" : c.data);
                path = file.toString();
            } catch (Exception ex) { error = ex.getMessage(); }

            // path and error are reassigned above, so these effectively final copies are what the
            // lambda can capture.
            String shownPath = path, shownError = error;
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Msg.send(s, "<white><bold>Replay #" + c.id + "</bold></white> <gray>— " + c.name
                        + " · " + c.checkId + " · " + c.frames + " frames · " + fmt(c.time) + "</gray>");
                if (c.detail != null) {
                    s.sendMessage(Msg.mm(" <dark_gray>" + c.detail.replace("<", "‹").replace(">", "›") + "</dark_gray>"));
                }
                // Exactly one of the two is set: the path on success, the error on failure.
                s.sendMessage(Msg.mm(shownPath == null
                        ? " <red>Could not write the frame JSON: " + shownError + "</red>"
                        : " <gray>full frame JSON written to</gray> <white>" + shownPath + "</white>"));
            });
        });
    }

    /** Resolve clip number seq for a player and display it. */
    private void replayViewBySeq(CommandSender s, RecordStore store,
                                 String name, int seq) {
        // Unparseable n arrives as -1 from the caller, so it is caught here together with 0.
        if (seq < 1) {
            Msg.send(s, "<gray>Usage: /ac replay view <player> <n>  (n starts at 1)</gray>");
            return;
        }
        // As in replay, the online check runs before the async hop.
        Player online = plugin.getServer().getPlayerExact(name);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The stored record is only looked up for an offline name; for an online player this
            // stays null.
            var rec = online != null ? null : store.lookupByName(name);
            UUID uuid = online != null ? online.getUniqueId()
                    : (rec != null ? UUID.fromString(rec.uuid) : null);
            if (uuid == null) {
                plugin.getServer().getScheduler().runTask(plugin,
                        () -> Msg.send(s, "<red>No record for " + name + ".</red>"));
                return;
            }
            // The sequence number is searched for among the clips this call returns.
            var clips = store.recentReplays(uuid, 500);
            int foundId = -1;
            // The first clip whose sequence number matches supplies the global id.
            for (var m : clips) if (m.seq == seq) { foundId = m.id; break; }
            if (foundId < 0) {
                plugin.getServer().getScheduler().runTask(plugin,
                        () -> Msg.send(s, "<red>" + name + " has no replay #" + seq + ".</red>"));
                return;
            }
            // This continues through replayView, which fetches the clip again by id in its own
            // async task.
            replayView(s, store, foundId);
        });
    }

    /** /ac checks [filter|all] — registered checks, weights, and how often each
     *  has flagged this session. Default hides checks that have not fired so the
     *  operator sees signal; 'all' lists everything; a filter narrows by id. */
    private void checksList(CommandSender s, String[] args) {
        // Shows registered checks with weight and session flag count; the argument is "all", a
        // substring filter, or nothing.
        var checks = plugin.checks().getChecks();
        Map<String, Long> counts = plugin.suspicion().flagCounts();
        // Only "all" turns on show-all; any other word is a case-insensitive substring filter on
        // check ids.
        String arg = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : null;
        boolean showAll = "all".equals(arg);
        String filter = showAll ? null : arg;

        // Sort flagged-first so actual signal floats to the top.
        List<Check> list = new java.util.ArrayList<>(checks);
        // Most-flagged first. List.sort is stable, so checks with equal counts keep their
        // registration order.
        list.sort((a, b) -> Long.compare(counts.getOrDefault(b.id(), 0L),
                counts.getOrDefault(a.id(), 0L)));

        Msg.send(s, "<white><bold>Checks</bold></white> <dark_gray>(" + checks.size() + " active"
                + (showAll ? "" : " · flagged first") + ")</dark_gray>");
        long totalFlags = 0;
        int silent = 0;
        // In the default view, checks with zero flags are skipped and counted as silent; a filter
        // shows matches even at zero.
        for (Check c : list) {
            long n = counts.getOrDefault(c.id(), 0L);
            // The total is added before the filter test, so the final total includes every
            // registered check even when a filter hides some.
            totalFlags += n;
            if (filter != null && !c.id().contains(filter)) continue;
            if (filter == null && !showAll && n == 0) { silent++; continue; }
            // Whether a check cancels the action is read from config, defaulting to false.
            boolean cancel = plugin.getConfig().getBoolean("checks." + c.id() + ".cancel", false);
            String flags = n > 0 ? "<yellow>flags:" + n + "</yellow>"
                                 : "<dark_gray>flags:0</dark_gray>";
            // fmtWeight prints whole weights without ".0", so 2.0 shows as w2 and 1.5 as w1.5.
            s.sendMessage(Msg.mm(" <white>" + c.id() + "</white> <gray>w" + fmtWeight(c.weight()) + "</gray> "
                    + (cancel ? "<aqua>cancel</aqua> " : "") + flags));
        }
        // Flag counts for ids that are not registered checks (packet engine and others).
        Set<String> registered = checks.stream().map(Check::id).collect(Collectors.toSet());
        // Flag counts under ids that no registered check owns, positive only, filtered the same
        // way, highest first.
        List<Map.Entry<String, Long>> extras = counts.entrySet().stream()
                .filter(e -> !registered.contains(e.getKey()) && e.getValue() > 0)
                .filter(e -> filter == null || e.getKey().contains(filter))
                .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .collect(Collectors.toList());
        if (!extras.isEmpty()) {
            Msg.send(s, "<dark_gray>packet / other:</dark_gray>");
            for (var e : extras) {
                totalFlags += e.getValue();
                s.sendMessage(Msg.mm(" <white>" + e.getKey() + "</white> <yellow>flags:" + e.getValue() + "</yellow>"));
            }
        }
        // The silent-count hint appears only in the default view, the only view that hides
        // zero-flag checks.
        if (filter == null && !showAll && silent > 0) {
            Msg.send(s, "<dark_gray>" + silent + " checks silent this session · /ac checks all to list them</dark_gray>");
        }
        Msg.send(s, "<dark_gray>" + totalFlags + " total flags this session"
                + (filter != null ? " · filter: " + filter : "") + "</dark_gray>");
    }

    /** /ac antixray — Paper's built-in anti-xray status per world, plus how to
     *  turn it on. Sentinel's xray-a check does detection; this is prevention,
     *  so it composes with the check rather than duplicating it. */
    private void antiXrayStatus(CommandSender s) {
        // The advisor is null until a licence activates the runtime, per the reply below.
        dev.sentinel.world.AntiXrayAdvisor advisor = plugin.antiXray();
        if (advisor == null) {
            Msg.send(s, "<red>Anti-X-Ray advisor is not running (it starts with an activated licence).</red>");
            return;
        }
        Msg.send(s, "<gray>――― <white>Anti-X-Ray status</white> ―――</gray>");
        boolean anyOff = false;
        // One line per world. Dark grey when the setting could not be read, otherwise green if
        // enabled and red if off.
        for (dev.sentinel.world.AntiXrayAdvisor.Status st : advisor.statuses()) {
            String colour = !st.read() ? "<dark_gray>"
                    : st.enabled() ? "<green>" : "<red>";
            Msg.send(s, "<white>" + st.world() + "</white><gray>:</gray> "
                    + colour + st.summary());
            // Only worlds that were read and found disabled trigger the recommendation block.
            if (st.read() && !st.enabled()) anyOff = true;
        }
        // Detection side: say plainly whether Sentinel's own xray check is live,
        // so an operator sees prevention AND detection status in one place.
        Msg.send(s, "<white>Sentinel's own X-Ray detection</white><gray>:</gray> "
                + (isCheckEnabled("xray-a") ? "<green>xray-a active</green>" : "<red>xray-a disabled</red>"));
        if (anyOff) {
            Msg.send(s, "");
            // Empty recommendation lines are sent as a single space.
            for (String line : advisor.recommendation()) Msg.send(s, line.isEmpty() ? " " : line);
        }
    }

    /**
     * True when any registered check has the id; it reads the check registry, not config.
     */
    private boolean isCheckEnabled(String id) {
        for (Check c : plugin.checks().getChecks()) if (c.id().equals(id)) return true;
        return false;
    }

    /** /ac shadow — list checks running in shadow/canary mode this session and
     *  how many times each WOULD have flagged. Shadowed checks are observe-only:
     *  they never add suspicion or punish anyone. Use it to vet a new check or a
     *  tightened threshold against live traffic before giving it teeth. */
    private void shadowList(CommandSender s) {
        // Lists checks whose flags are observed without affecting suspicion, with their would-flag
        // counts.
        org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();
        boolean all = cfg.getBoolean("shadow-mode.all", false);
        Map<String, Long> counts = plugin.suspicion().shadowFlagCounts();
        // Include explicitly listed ids plus anything that has observed a flag.
        java.util.TreeSet<String> ids = new java.util.TreeSet<>();
        // Configured ids are trimmed and lowercased, and blank entries are skipped.
        for (String id : cfg.getStringList("shadow-mode.checks")) {
            if (id != null && !id.isBlank()) ids.add(id.trim().toLowerCase(Locale.ROOT));
        }
        for (Check c : plugin.checks().getChecks()) {
            // Registered checks the shadow service reports as shadowed are added too, which covers
            // per-check shadow settings.
            if (plugin.shadow().isShadow(c.id())) ids.add(c.id());
        }
        // Any id with a recorded shadow flag is listed even if it is no longer configured. The
        // TreeSet sorts the ids and drops duplicates.
        ids.addAll(counts.keySet());
        Msg.send(s, "<white><bold>Shadow mode</bold></white> <dark_gray>("
                + (all ? "ALL checks shadowed" : ids.size() + " check(s) shadowed") + ")</dark_gray>");
        if (all) Msg.send(s, "<yellow>shadow-mode.all is ON — every detection is observed only, nothing punishes.</yellow>");
        // With shadow-mode.all on, the list is still printed even when no id is named, ending with
        // a total.
        if (ids.isEmpty() && !all) {
            Msg.send(s, "<dark_gray>No checks are in shadow mode. Add ids under "
                    + "shadow-mode.checks or set checks.<id>.shadow: true.</dark_gray>");
            return;
        }
        long total = 0;
        for (String id : ids) {
            long n = counts.getOrDefault(id, 0L);
            total += n;
            String flags = n > 0 ? "<yellow>would-flag:" + n + "</yellow>"
                                 : "<dark_gray>would-flag:0</dark_gray>";
            s.sendMessage(Msg.mm(" <white>" + id + "</white> " + flags));
        }
        Msg.send(s, "<dark_gray>" + total + " shadow flags this session · these never affect suspicion.</dark_gray>");
    }

    private String fmtWeight(double d) {
        // Whole numbers print without a decimal part, so 3.0 gives "3" and 2.5 gives "2.5".
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static Integer parseIntOrNull(String s) {
        // Trims before parsing, unlike parseInt below.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    /** Gate a Pro-only subcommand. Returns true if the sender is allowed. */
    private boolean requirePro(CommandSender s) {
        // On failure the sender is told the current tier, or "Free mode" when no licence is
        // active, and false lets callers simply return.
        if (plugin.license().isProOrHigher()) return true;
        Msg.send(s, "<yellow>That command requires <white>Pro</white> or <white>Ultimate</white>. "
                + "Your license is <white>" + (plugin.license().isActivated()
                    ? plugin.license().tier() + " tier" : "Free mode") + "</white>.</yellow>");
        return false;
    }

    /** Gate an Ultimate-only subcommand (currently /ac dailyreport). */
    private boolean requireUltimate(CommandSender s) {
        // Same pattern as requirePro but passes only for Ultimate.
        if (plugin.license().isUltimate()) return true;
        Msg.send(s, "<yellow>That command requires <white>Ultimate</white>. "
                + "Your license is <white>" + (plugin.license().isActivated()
                    ? plugin.license().tier() + " tier" : "Free mode") + "</white>.</yellow>");
        return false;
    }

    /** Daily security report from the record store (works for the whole player
     *  base, online or not). */
    private void dailyReport(CommandSender s, String[] args) {
        var store = plugin.records();
        if (store == null) { Msg.send(s, "<red>Record store unavailable.</red>"); return; }
        // Unparseable hours fall back to 24, with a floor of 1.
        int hours = args.length > 1 ? Math.max(1, parseInt(args[1], 24)) : 24;
        // The L suffix makes the multiplication long. Without it, 597 hours or more would overflow
        // int, since 597 × 3,600,000 is past 2,147,483,647. 48 hours is 172,800,000 ms.
        long since = System.currentTimeMillis() - hours * 3_600_000L;
        Msg.send(s, "<gray>Building " + hours + "h security report…</gray>");
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The summary and the five top-suspicion records are fetched off-thread, then rendered
            // in one main-thread task.
            var sum = store.dailySummary(since);
            var top = store.topSuspicion(5);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                Msg.send(s, "<white><bold>Sentinel Security Report</bold></white> <gray>— last " + hours + "h</gray>");
                s.sendMessage(Msg.mm(" <gray>Players checked:</gray> <white>" + sum.playersActive + "</white>"));
                s.sendMessage(Msg.mm(" <gray>Kicks:</gray> <white>" + sum.kicks + "</white>"
                        + "  <gray>Tempbans:</gray> <white>" + sum.tempbans + "</white>"
                        + "  <gray>Bans:</gray> <white>" + sum.bans + "</white>"));
                s.sendMessage(Msg.mm(" <gray>Currently banned:</gray> <white>" + sum.currentlyBanned + "</white>"));
                // The most-common-reason line is skipped when the summary has no reason.
                if (sum.topReason != null && !sum.topReason.isBlank())
                    s.sendMessage(Msg.mm(" <gray>Most common:</gray> <yellow>" + sum.topReason
                            + "</yellow> <dark_gray>(" + sum.topReasonCount + ")</dark_gray>"));
                if (top.isEmpty()) {
                    s.sendMessage(Msg.mm(" <green>No risk profiles on record yet.</green>"));
                } else {
                    s.sendMessage(Msg.mm(" <gray>Highest risk:</gray>"));
                    int i = 1;
                    for (var r : top) {
                        // Records with no positive peak are skipped, and the counter only moves
                        // for shown rows, so numbering has no gaps.
                        if (r.peakSuspicion <= 0) continue;
                        // Fixed cut-offs of 140 and 70 here, not the configured thresholds used
                        // elsewhere.
                        String colour = r.peakSuspicion >= 140 ? "<red>" :
                                r.peakSuspicion >= 70 ? "<gold>" : "<yellow>";
                        s.sendMessage(Msg.mm("  <dark_gray>" + (i++) + ".</dark_gray> <white>" + r.name + "</white> "
                                + colour + String.format("%.0f", r.peakSuspicion) + " "
                                + "<dark_gray>peak · " + r.alertCount + " alerts · " + nz(r.status) + "</dark_gray>"));
                    }
                }
                s.sendMessage(Msg.mm(" <dark_gray>AI narrative & recommendations arrive with the Sentinel AI layer.</dark_gray>"));
            });
        });
    }

    /**
     * Set how the fingerprint engine treats unknown clients.
     *
     *   blacklist    — default; only known-bad clients are blocked (low FPs)
     *   vanilla-only — block ALL non-vanilla clients (strictest, high FPs)
     *   whitelist    — allow only clients in allowed-clients list
     *   off          — never kick on client; announce only
     */
    private void clientMode(CommandSender s, String[] args) {
        // Admin permission is checked here rather than by a licence gate.
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> to change client mode.</red>");
            return;
        }
        List<String> modes = List.of("off", "blacklist", "vanilla-only", "whitelist");
        // With no mode given, the current mode is shown. The strict flag wins, so strict-mode true
        // reports vanilla-only whatever fingerprint.mode says.
        if (args.length < 2) {
            String cur = plugin.getConfig().getBoolean("fingerprint.strict-mode", false)
                    ? "vanilla-only"
                    : plugin.getConfig().getString("fingerprint.mode", "blacklist");
            Msg.send(s, "<gray>Client mode is <white>" + cur + "</white>. Usage: /ac clientmode <"
                    + String.join("|", modes) + "></gray>");
            Msg.send(s, "<dark_gray>blacklist = block known cheat clients only (safe). "
                    + "vanilla-only = block ALL non-vanilla clients — catches hidden Meteor/Wurst, but also "
                    + "blocks Sodium/OptiFine/Lunar. whitelist = allow only listed brands. off = announce only.</dark_gray>");
            return;
        }
        // "vanilla" is accepted as shorthand and normalised before validation.
        String mode = args[1].toLowerCase(Locale.ROOT);
        if (mode.equals("vanilla")) mode = "vanilla-only";
        if (!modes.contains(mode)) {
            Msg.send(s, "<red>Unknown mode. Choose: " + String.join(", ", modes) + "</red>");
            return;
        }
        // Clear strict flag so the chosen mode takes effect (strict takes precedence).
        plugin.getConfig().set("fingerprint.strict-mode", false);
        // The mode is stored only after the strict flag is cleared, so the newly chosen mode is
        // the one that applies.
        plugin.getConfig().set("fingerprint.mode", mode);
        // Saved immediately, so the change survives a restart without /ac reload.
        plugin.saveConfig();
        Msg.send(s, "<green>Client mode set to <white>" + mode + "</white>.</green>");
        // Extra warnings for the two modes whose effect is least obvious.
        if (mode.equals("vanilla-only")) {
            Msg.send(s, "<yellow>⚠ Blocks ALL non-vanilla clients on join (Meteor, Wurst — and also "
                    + "Sodium, OptiFine, Lunar, Fabric). Only run this on a vanilla-client-only server.</yellow>");
        } else if (mode.equals("blacklist")) {
            Msg.send(s, "<gray>Only clients matching a known cheat signature are blocked. A default "
                    + "Meteor install reports brand 'fabric' and won't match — switch to vanilla-only to block it.</gray>");
        }
    }

    /** Add a client/cheat brand to the fingerprint allow-list so it is not
     *  blocked at join. Use for mods you are fine with on your server. */
    private void allowClient(CommandSender s, String[] args) {
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> to allow clients.</red>");
            return;
        }
        // A mutable copy, because the config list is written back whole after changing it.
        List<String> allowed = new java.util.ArrayList<>(
                plugin.getConfig().getStringList("fingerprint.allowed-clients"));
        // No argument, or the word "list", shows the allow-list instead of adding to it.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            Msg.send(s, allowed.isEmpty()
                    ? "<gray>No clients are explicitly allowed. Usage: /ac allowclient <mod></gray>"
                    : "<gray>Allowed clients (join even when detected): <white>"
                        + String.join(", ", allowed) + "</white></gray>");
            return;
        }
        // Everything after the subcommand is joined with spaces, so a multi-word client name is
        // stored as one entry.
        String mod = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();
        // The duplicate test ignores case, so "Foo" is refused when "foo" is already listed.
        if (allowed.stream().anyMatch(a -> a.equalsIgnoreCase(mod))) {
            Msg.send(s, "<yellow>" + mod + " is already allowed.</yellow>");
            return;
        }
        allowed.add(mod);
        plugin.getConfig().set("fingerprint.allowed-clients", allowed);
        plugin.saveConfig();
        Msg.send(s, "<green>Allowed <white>" + mod + "</white>.</green> "
                + "<gray>Players with this client can now join.</gray>");
        // Each change is logged with the player's name, or "console".
        plugin.getLogger().info(
                (s instanceof Player pp ? pp.getName() : "console") + " allowed client: " + mod);
    }

    /** Remove a client from the fingerprint allow-list. */
    private void denyClient(CommandSender s, String[] args) {
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> to deny clients.</red>");
            return;
        }
        if (args.length < 2) {
            Msg.send(s, "<gray>Usage: /ac denyclient <mod></gray>");
            return;
        }
        // Same copy-and-write-back pattern as allowClient.
        List<String> allowed = new java.util.ArrayList<>(
                plugin.getConfig().getStringList("fingerprint.allowed-clients"));
        String mod = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();
        // removeIf drops every entry matching case-insensitively, so duplicates differing only in
        // case all go.
        boolean removed = allowed.removeIf(a -> a.equalsIgnoreCase(mod));
        if (!removed) {
            Msg.send(s, "<yellow>" + mod + " was not in the allow-list.</yellow>");
            return;
        }
        plugin.getConfig().set("fingerprint.allowed-clients", allowed);
        plugin.saveConfig();
        Msg.send(s, "<green>Removed <white>" + mod + "</white> from the allow-list.</green> "
                + "<gray>It is detected again.</gray>");
        plugin.getLogger().info(
                (s instanceof Player pp ? pp.getName() : "console") + " denied client: " + mod);
    }

    /** Fire the on-demand client probe for a player. */
    private void probe(CommandSender s, Player target) {
        // The probe service is null when the packet engine is off.
        if (plugin.clientProbe() == null) {
            Msg.send(s, "<red>Client probe unavailable (packet engine off).</red>");
            return;
        }
        // A false result is reported as a possible missing probe-key configuration.
        boolean sent = plugin.clientProbe().probeNow(target);
        Msg.send(s, sent
                ? "<green>Probing <white>" + target.getName() + "</white>…</green> "
                  + "<gray>result appears in alerts if a mod resolves.</gray>"
                : "<yellow>Could not probe " + target.getName()
                  + " (no probe keys configured?).</yellow>");
    }


    /** Full in-game command list; gated commands are marked with their tier. */
    private void commandList(CommandSender s) {
        // A static help table; it does not read the dispatch switch.
        Msg.send(s, "<white><bold>Sentinel commands</bold></white> <dark_gray>(also on console; alias /ac)</dark_gray>");
        // Each row holds the usage text and its description, rendered as "/ac usage —
        // description".
        String[][] rows = {
            {"info", "version, active checks, TPS"},
            {"integrations", "reference projects and the native contribution from each"},
            {"stats", "players tracked + combined suspicion"},
            {"checks", "list checks + weights + session flag counts ('all' or a filter)"},
            {"shadow", "list checks in shadow/canary mode + would-flag counts"},
            {"antixray", "Paper anti-xray status per world + how to enable it"},
            {"sus", "top 10 most suspicious players"},
            {"check <player>", "one player's suspicion, brand, channels, violations"},
            {"mods <player>", "full client/mod report (Pro)"},
            {"logs <player> [n]", "recent evidence entries (Pro)"},
            {"history <player>", "kick/tempban/ban counts (Pro)"},
            {"explain <player>", "chronological ban timeline for appeals (Pro)"},
            {"lookup <player>", "stored record incl. offline (Pro)"},
            {"alts <player>", "accounts seen from the same IP — informational only (Pro)"},
            {"export", "dump all records to CSV (Pro)"},
            {"replay <player>", "list captured replay clips; 'replay view <id>' to inspect (Pro)"},
            {"replay export <id>", "write a clip to plugins/Sentinel/replays/*.json for the web viewer (Pro)"},
            {"probe <player>", "run the sign-probe on demand (Pro)"},
            {"clientmode <mode>", "off | blacklist | vanilla-only | whitelist"},
            {"allowclient <mod>", "let a specific client/cheat join anyway"},
            {"denyclient <mod>", "undo allowclient"},
            {"strict [on|off]", "shortcut for vanilla-only mode"},
            {"unban <player>", "lift a Sentinel ban (online or offline)"},
            {"reset <player> [full]", "wipe suspicion/history (full also clears inventory)"},
            {"freeze <player>", "freeze a suspect in place (Pro)"},
            {"testmode <player>", "report what checks WOULD flag, without punishing — for live testing (Pro)"},
            {"ai [player|report|patterns|ask …]", "intelligence layer: correlate, explain, investigate (Pro)"},
            {"appeal <code>", "look up a ban by its appeal code (Pro)"},
            {"dailyreport [hours]", "security summary (Ultimate)"},
            {"alerts / verbose", "toggle your own alert visibility"},
            {"activate <key>", "activate a license key"},
            {"license", "show license tier + update window"},
            {"reload", "reload config.yml"},
            {"preset [name]", "list/apply a bundled config profile (run with no name to list them all)"},
        };
        // Each row is sent as a separate message.
        for (String[] r : rows) {
            s.sendMessage(Msg.mm(" <yellow>/ac " + r[0] + "</yellow> "
                + "<dark_gray>—</dark_gray> <gray>" + r[1] + "</gray>"));
        }
    }

    /** strict — flip vanilla-only client blocking on/off. */
    private void strictToggle(CommandSender s, String[] args) {
        // Admin permission is required to change it.
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> for strict mode.</red>");
            return;
        }
        boolean cur = plugin.getConfig().getBoolean("fingerprint.strict-mode", false);
        // Explicit "on" or "true" turns it on and any other word turns it off, so "/ac strict yes"
        // switches it off. With no argument the current value is flipped.
        boolean target = args.length > 1
                ? (args[1].equalsIgnoreCase("on") || args[1].equalsIgnoreCase("true"))
                : !cur;
        // Saved straight away, and clientMode clears this same key when a mode is chosen.
        plugin.getConfig().set("fingerprint.strict-mode", target);
        plugin.saveConfig();
        if (target) {
            // The allowed brands are only shown in the reply; an empty list is shown as
            // "[vanilla]".
            List<String> allowed = plugin.getConfig().getStringList("fingerprint.strict-allowed-brands");
            Msg.send(s, "<gold><bold>Strict mode ON.</bold></gold> <gray>Clients whose brand is not "
                    + (allowed.isEmpty() ? "[vanilla]" : allowed) + " are now kicked→banned on join.</gray>");
            Msg.send(s, "<yellow>⚠ This also kicks legit modded clients (Fabric+Sodium, OptiFine, Lunar…). "
                    + "Only keep it on if this server is vanilla-client-only.</yellow>");
        } else {
            Msg.send(s, "<green>Strict mode OFF.</green> <gray>Back to signature + behavior detection only.</gray>");
        }
    }

    /** List bundled presets, or apply one by name (backs up config first). */
    private void presetCmd(CommandSender s, String[] args) {
        // Listing needs no permission and returns before the admin check.
        if (args.length < 2) {
            Msg.send(s, "<white><bold>Config presets</bold></white> <gray>— /ac preset <name></gray>");
            for (String n : dev.sentinel.core.PresetManager.NAMES) {
                s.sendMessage(Msg.mm(" <yellow>" + n + "</yellow>"));
            }
            Msg.send(s, "<dark_gray>Backs up config.yml before applying, then reloads. Per-check weights/thresholds are never touched.</dark_gray>");
            return;
        }
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> to change presets.</red>");
            return;
        }
        // The name is lowercased before the existence check and apply, so preset names match
        // case-insensitively.
        String name = args[1].toLowerCase(Locale.ROOT);
        if (!plugin.presets().exists(name)) {
            Msg.send(s, "<red>Unknown preset '" + args[1] + "'.</red> <gray>Options: "
                    + String.join(", ", dev.sentinel.core.PresetManager.NAMES) + "</gray>");
            return;
        }
        try {
            // apply returns the backup's name, or null when the preset could not be loaded; an I/O
            // failure comes out as the catch below.
            String backup = plugin.presets().apply(name);
            if (backup == null) {
                Msg.send(s, "<red>Preset '" + name + "' could not be loaded.</red>");
                return;
            }
            Msg.send(s, "<green><bold>Preset '" + name + "' applied.</bold></green> "
                    + "<gray>Previous config backed up to <white>" + backup + "</white> in the plugin data folder.</gray>");
        } catch (java.io.IOException e) {
            // The exception message tells the operator why applying failed.
            Msg.send(s, "<red>Failed to apply preset: " + e.getMessage() + "</red>");
        }
    }

    /** Activate a license key, bound to the server's first world. */
    private void activate(CommandSender s, String[] args) {
        // Admin permission is required to activate.
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> to activate a license.</red>");
            return;
        }
        // A second activation is refused, and the current tier and serial are shown.
        if (plugin.license().isActivated()) {
            Msg.send(s, "<yellow>Already activated — <white>" + plugin.license().tier()
                    + "</white> tier (serial " + plugin.license().serial() + ").</yellow>");
            return;
        }
        // The key is taken from the remaining arguments.
        if (args.length < 2) {
            Msg.send(s, "<gray>Usage: /ac activate <key>  — paste the SENT-... key from your purchase.</gray>");
            return;
        }
        // Joined with no separator, so a key pasted with spaces inside is rejoined into one token.
        String key = String.join("", java.util.Arrays.copyOfRange(args, 1, args.length));
        // The licence is bound to the UID of the first loaded world, or null when no world is
        // loaded.
        java.util.UUID world = plugin.getServer().getWorlds().isEmpty() ? null
                : plugin.getServer().getWorlds().get(0).getUID();
        // The result carries an ok flag and a message shown in both outcomes.
        LicenseManager.Result r = plugin.license().activate(key, world);
        // On success, Ultimate first fills in dashboard sync, then the full runtime starts, and
        // only then is success reported.
        if (r.ok) {
            // Ultimate fills in the web-dashboard sync config automatically.
            if (plugin.license().isUltimate()) autowireDashboardSync(key);
            // Bring up the full runtime now that the license is active.
            plugin.activateRuntime();
            // The licence manager's message is included in the reply.
            Msg.send(s, "<green><bold>✔ License accepted.</bold></green> <gray>" + r.message + " Protection is now live.</gray>");
            if (plugin.license().isUltimate()) {
                Msg.send(s, "<gray>Web dashboard is <green>linked automatically</green> — open your "
                        + "dashboard, paste this same key, and your server appears. Turn sync off "
                        + "any time with <white>dashboard-sync.enabled: false</white>.</gray>");
            }
            // Successful activations are logged with who ran them.
            plugin.getLogger().info("License activated by "
                    + (s instanceof Player pp ? pp.getName() : "console") + " — " + r.message);
        } else {
            Msg.send(s, "<red><bold>✘ Activation failed.</bold></red> <gray>" + r.message + "</gray>");
        }
    }

    /**
     * Writes the operator's license key into the dashboard-sync config and
     * enables sync; include-console is turned on only when it is not set yet.
     */
    private void autowireDashboardSync(String key) {
        try {
            // Enables sync and stores the key.
            var cfg = plugin.getConfig();
            cfg.set("dashboard-sync.enabled", true);
            cfg.set("dashboard-sync.key", key);
            // include-console is written only when absent, so an operator's explicit false is
            // kept.
            if (!cfg.isSet("dashboard-sync.include-console")) {
                cfg.set("dashboard-sync.include-console", true);
            }
            // Saved so the filled-in values persist.
            plugin.saveConfig();
        } catch (Throwable t) {
            // Catching Throwable keeps a config failure from undoing or aborting an activation
            // that already succeeded; it is only logged as a warning.
            plugin.getLogger().warning("[dashboard] Could not auto-fill dashboard-sync config: " + t.getMessage());
        }
    }

    private void licenseInfo(CommandSender s) {
        LicenseManager lic = plugin.license();
        // Tier, serial, server count and bound world come straight from the licence manager.
        if (lic.isActivated()) {
            Msg.send(s, "<green>Licensed</green> <gray>— tier <white>" + lic.tier()
                    + "</white>, serial <white>" + lic.serial() + "</white>, servers <white>"
                    + lic.maxServers() + "</white>, bound to world <white>" + lic.boundWorld() + "</white>.</gray>");
            if (lic.issuedDate() != null)
                s.sendMessage(Msg.mm(" <gray>issued: <white>" + lic.issuedDate() + "</white></gray>"));
            // The update-window lines apply to PRO and ULTIMATE only; other tiers get no update
            // line.
            if (lic.tier() == LicenseManager.Tier.PRO) {
                if (lic.isUpdateExpired()) {
                    s.sendMessage(Msg.mm(" <red>Update window expired.</red> <gray>Plugin still works. Upgrade to Ultimate for lifetime updates.</gray>"));
                } else if (lic.updateDaysRemaining() >= 0) {
                    s.sendMessage(Msg.mm(" <gray>updates: <white>" + lic.updateDaysRemaining() + " days remaining</white></gray>"));
                }
            } else if (lic.tier() == LicenseManager.Tier.ULTIMATE) {
                s.sendMessage(Msg.mm(" <gray>updates: <green>lifetime</green></gray>"));
            }
        } else {
            // In free mode the count is whatever checks are registered.
            Msg.send(s, "<yellow>Free mode</yellow> <gray>— " + plugin.checks().getChecks().size()
                    + " basic checks active. Run</gray> <white>/ac activate <key></white> <gray>to unlock all checks.</gray>");
        }
    }

    /**
     * Wipe a player's Sentinel state so they can join clean. Clears suspicion,
     * per-check violations, evidence, ban history, and the stored record. The
     * optional "full" flag ALSO wipes their inventory/armor/ender chest/XP.
     */
    private void reset(CommandSender s, String[] args) {
        // Admin permission is required here in addition to the Pro gate in onCommand.
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> to reset players.</red>");
            return;
        }
        if (args.length < 2) {
            Msg.send(s, "<gray>Usage: /ac reset <player> [full]  — clears suspicion, "
                    + "violations, evidence, ban history and record. <white>full</white> also "
                    + "wipes their inventory.</gray>");
            return;
        }
        // Both "full" and "--inventory" ask for the inventory wipe as well.
        boolean full = args.length > 2 && (args[2].equalsIgnoreCase("full")
                || args[2].equalsIgnoreCase("--inventory"));
        String name = args[1];
        Player online = plugin.getServer().getPlayerExact(name);

        // Online players are reset synchronously on the main thread, with no async lookup.
        if (online != null) {
            UUID id = online.getUniqueId();
            // State is cleared in this order: live player data, evidence, ban history, then the
            // stored record when a store exists.
            plugin.playerData().reset(id);
            plugin.evidence().clear(id);
            plugin.bans().clearPlayer(id);
            if (plugin.records() != null) plugin.records().deletePlayer(id);

            StringBuilder wiped = new StringBuilder("suspicion, violations, evidence, ban history, record");
            // The inventory wipe is only possible while the player is online.
            if (full) {
                online.getInventory().clear();
                // Passing null clears all armour slots at once.
                online.getInventory().setArmorContents(null);
                online.getInventory().setItemInOffHand(null);
                online.getEnderChest().clear();
                // Level and experience progress are both zeroed.
                online.setLevel(0);
                online.setExp(0);
                wiped.append(", inventory, armor, off-hand, ender chest, XP");
            }
            // The reply lists exactly what was cleared, including the inventory part when it
            // applied.
            Msg.send(s, "<green>Reset <white>" + online.getName() + "</white></green> "
                    + "<gray>— cleared: " + wiped + ".</gray>");
            plugin.getLogger().info((s instanceof Player pp ? pp.getName() : "console")
                    + " reset " + online.getName() + (full ? " (full, incl. inventory)" : ""));
            return;
        }

        // Offline: clear the persistent record + bans; live inventory can't be touched.
        var store = plugin.records();
        // Offline players can only be found through the record store, so without it nothing is
        // reset.
        if (store == null) {
            Msg.send(s, "<red>Player not online and record store unavailable — cannot reset offline.</red>");
            return;
        }
        // A full reset requested for an offline player still clears data, but warns that the
        // inventory is untouched.
        if (full) Msg.send(s, "<yellow>" + name + " is offline — clearing their data, but inventory "
                + "can only be wiped while they are online.</yellow>");
        Msg.send(s, "<gray>Resetting offline player " + name + "…</gray>");
        // The name lookup runs off-thread, and all clearing then happens in the main-thread task.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            var rec = store.lookupByName(name);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (rec == null) { Msg.send(s, "<red>No record for " + name + " — nothing to reset.</red>"); return; }
                // The UUID comes from the stored record, so in-memory state is cleared by UUID
                // even though the player is not online.
                UUID id = UUID.fromString(rec.uuid);
                plugin.playerData().reset(id);
                plugin.evidence().clear(id);
                plugin.bans().clearPlayer(id);
                store.deletePlayer(id);
                Msg.send(s, "<green>Reset <white>" + rec.name + "</white></green> "
                        + "<gray>— cleared suspicion, evidence, ban history and record.</gray>");
                plugin.getLogger().info((s instanceof Player pp ? pp.getName() : "console")
                        + " reset offline player " + rec.name);
            });
        });
    }

    /** Lift a Sentinel ban by player name (works offline via the record store). */
    private void unban(CommandSender s, String[] args) {
        // Admin permission is required; there is no licence gate.
        if (!s.hasPermission("sentinel.admin")) {
            Msg.send(s, "<red>You need <white>sentinel.admin</white> to unban players.</red>");
            return;
        }
        if (args.length < 2) {
            Msg.send(s, "<gray>Usage: /ac unban <player></gray>");
            return;
        }
        String name = args[1];
        Player online = plugin.getServer().getPlayerExact(name);
        // Online players are checked and unbanned immediately; offline ones go through the record
        // store.
        if (online != null) {
            // Not being banned in the ban store ends the command with a notice.
            if (!plugin.bans().isBanned(online.getUniqueId())) {
                Msg.send(s, "<yellow>" + name + " is not banned.</yellow>");
                return;
            }
            plugin.bans().unban(online.getUniqueId());
            // The stored record's status is updated alongside the ban store when a store exists.
            if (plugin.records() != null) plugin.records().setStatus(online.getUniqueId(), "unbanned");
            Msg.send(s, "<green>Unbanned <white>" + online.getName() + "</white>.</green>");
            plugin.getLogger().info((s instanceof Player pp ? pp.getName() : "console")
                    + " unbanned " + online.getName());
            return;
        }
        var store = plugin.records();
        if (store == null) {
            Msg.send(s, "<red>Player not online and record store unavailable.</red>");
            return;
        }
        // Same async-lookup, main-thread-change split as the offline reset.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            var rec = store.lookupByName(name);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (rec == null) { Msg.send(s, "<red>No record for " + name + ".</red>"); return; }
                UUID id = UUID.fromString(rec.uuid);
                // The ban store is checked again by stored UUID before unbanning.
                if (!plugin.bans().isBanned(id)) { Msg.send(s, "<yellow>" + rec.name + " is not banned.</yellow>"); return; }
                plugin.bans().unban(id);
                // Here the store is known to exist, so its status is always updated.
                store.setStatus(id, "unbanned");
                Msg.send(s, "<green>Unbanned <white>" + rec.name + "</white>.</green>");
                plugin.getLogger().info((s instanceof Player pp ? pp.getName() : "console")
                        + " unbanned " + rec.name);
            });
        });
    }

    /**
     * Shows "?" for missing record fields.
     */
    private static String nz(String v) { return v == null ? "?" : v; }

    /** Shows client-reported text literally inside MiniMessage output. */
    private static String plain(String v) {
        // Look-alike guillemets replace angle brackets, so text such as "<red>" sent by a client
        // shows literally instead of being read as a tag.
        return v.replace("<", "‹").replace(">", "›");
    }

    /**
     * Turns epoch milliseconds into local date-time text in the server's zone.
     */
    private static String fmt(long ms) {
        // Nanoseconds are dropped and the "T" becomes a space. LocalDateTime.toString leaves out
        // seconds when they are zero, so such values end at the minutes.
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
                .toLocalDateTime().withNano(0).toString().replace('T', ' ');
    }

    /**
     * Null becomes an empty field.
     */
    private static String csv(String v) {
        if (v == null) return "";
        // Fields containing a comma, quote or newline are wrapped in quotes with inner quotes
        // doubled, so a"b becomes "a""b".
        if (v.contains(",") || v.contains("\"") || v.contains("\n"))
            return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }

    /**
     * No trim here, so " 5" gives the default. The lenient fallback lets callers supply their own
     * defaults such as 10, 24 or -1.
     */
    private int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Each branch matches one argument shape and filters its options by case-insensitive prefix.
     * Returning an empty list rather than null keeps Bukkit from falling back to player-name
     * completion.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        String cmdName = cmd.getName().toLowerCase(Locale.ROOT);
        // The standalone commands complete online names in their first argument.
        if ((cmdName.equals("mods") || cmdName.equals("clientinfo") || cmdName.equals("client")) && args.length == 1) {
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT)
                            .startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 1) {
            // The SUBS entries are lowercase, so lowercasing the typed text makes this prefix
            // match case-insensitive.
            return SUBS.stream().filter(x -> x.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        // Subcommands that take a player second are offered online names; offline names must be
        // typed in full.
        if (args.length == 2 && List.of("check", "logs", "history",
                "freeze", "testmode", "test", "inspect", "reset", "unban", "mods", "client", "probe", "replay", "alts")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new java.util.ArrayList<>(plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList());
            // replay also accepts "view" in this position, so it is added to the name list.
            if (args[0].equalsIgnoreCase("replay")) names.add("view");
            return names.stream()
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // /ac rollback <params>  —  params are key:value, not player names.
        if (args.length >= 2 && List.of("rollback", "rb", "restore")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            // Only the last token is completed, so parameters can be added in any order.
            String cur = args[args.length - 1].toLowerCase(Locale.ROOT);
            List<String> opts = new java.util.ArrayList<>(List.of(
                    "t:30m", "t:2h", "t:1d", "r:10", "r:25", "r:50", "#preview"));
            // Once "u:" has been typed, online names are offered with the prefix; before that, a
            // bare "u:" is offered.
            if (cur.startsWith("u:")) {   // player-name param → offer online players
                plugin.getServer().getOnlinePlayers().forEach(p -> opts.add("u:" + p.getName()));
            } else {
                opts.add("u:");
            }
            return opts.stream().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(cur)).toList();
        }
        // ai subcommand words are offered alongside online names, because any other word is read
        // as a player.
        if (args.length == 2 && List.of("ai", "intel")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> opts = new java.util.ArrayList<>(List.of("overview", "report", "patterns", "export", "ask"));
            opts.addAll(plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList());
            return opts.stream()
                    .filter(x -> x.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 2 && List.of("allowclient", "allow", "denyclient", "deny", "disallow")
                .contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> opts = new java.util.ArrayList<>(
                    List.of("Meteor", "Wurst", "Baritone", "FreeCam", "list"));
            // A few fixed client names are offered together with whatever is already on the
            // allow-list.
            opts.addAll(plugin.getConfig().getStringList("fingerprint.allowed-clients"));
            return opts.stream()
                    .filter(x -> x.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // reset's third argument completes only "full", not "--inventory".
        if (args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            return List.of("full").stream()
                    .filter(x -> x.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("clientmode") || args[0].equalsIgnoreCase("client-mode"))) {
            return List.of("off", "blacklist", "vanilla-only", "whitelist").stream()
                    .filter(x -> x.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        // Preset names come from the same list presetCmd prints.
        if (args.length == 2 && args[0].equalsIgnoreCase("preset")) {
            return dev.sentinel.core.PresetManager.NAMES.stream()
                    .filter(x -> x.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("strict")) {
            return List.of("on", "off").stream()
                    .filter(x -> x.startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        // "all" is offered with every registered check id, matching the filters checksList
        // accepts.
        if (args.length == 2 && args[0].equalsIgnoreCase("checks")) {
            List<String> opts = new java.util.ArrayList<>();
            opts.add("all");
            plugin.checks().getChecks().forEach(c -> opts.add(c.id()));
            return opts.stream().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        // /ac replay view <player>  — offer online player names.
        if (args.length == 3 && args[0].equalsIgnoreCase("replay") && args[1].equalsIgnoreCase("view")) {
            // The name after "replay view" gets online names; clip numbers are not completed.
            return plugin.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // No suggestions for any other shape.
        return List.of();
    }


}
