/*
 * Polls a remote dashboard over HTTP on an asynchronous Bukkit timer, posting the JSON results of
 * earlier commands and receiving a list of new ones. Each received command is handed to the main
 * thread, where execute sends it either to a read-only query that returns a JSON data object or to
 * an action that returns a status line. Both paths append one JSON result string to the shared
 * results queue, which the next poll drains and sends. start must be called to schedule polling
 * and stop cancels it, while the polling flag keeps an exchange from overlapping the next timer
 * tick.
 */
package dev.sentinel.net;

import dev.sentinel.Sentinel;
import dev.sentinel.store.RecordStore;
import dev.sentinel.util.Json;
import dev.sentinel.util.JsonParse;
import dev.sentinel.util.Msg;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;

/**
 * The dashboard → server leg: lets staff run a set of actions from the
 * dashboard (kick, ban, tempban, unban, freeze, message, config toggles, reload…).
 *
 * On every poll it also flushes the results of previous commands. Config
 * changes are limited to the allow-list below.
 */
public final class CommandChannel {

    /** Config paths the dashboard may flip. Anything else is refused. */
    private static final String[] SAFE_CONFIG_PREFIXES = {
            "checks.", "punishments.", "alerts.", "shadow-mode.",
            "lag-compensation.", "chat."
    };

    /**
     * Source of the config, scheduler and logger, and of the bans, records, discord, alerts,
     * freeze, checks and evidence services that the actions call.
     */
    private final Sentinel plugin;
    /**
     * One client is reused for every poll; its 8 s connect timeout is separate from the 12 s
     * request timeout set in poll.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    /**
     * Filled on the main thread by execute and executeQuery and drained by the async poll, hence a
     * concurrent queue; each element is already a complete JSON object string.
     */
    private final ConcurrentLinkedQueue<String> results = new ConcurrentLinkedQueue<>();
    /**
     * Stays null when start returns early because enabled() is false, which stop allows for.
     */
    private BukkitTask task;
    /**
     * Volatile because the async timer may run successive ticks on different threads that all read
     * and write this flag.
     */
    private volatile boolean polling;

    public CommandChannel(Sentinel plugin) {
        this.plugin = plugin;
    }

    /**
     * All three must hold: sync enabled (off by default), remote actions allowed (on by default)
     * and a non-blank key. It is checked only in start, while poll re-reads the key on every pass.
     */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("dashboard-sync.enabled", false)
                && plugin.getConfig().getBoolean("dashboard-sync.remote-actions", true)
                && !plugin.getConfig().getString("dashboard-sync.key", "").isBlank();
    }

    public void start() {
        if (!enabled()) return;
        // The interval has a floor of 3 seconds, so a configured 1 becomes 3.
        long seconds = Math.max(3, plugin.getConfig().getLong("dashboard-sync.command-poll-seconds", 5));
        // Arguments are in ticks: the first poll runs after 20 * 20 = 400 ticks (about 20 s), then
        // every 20 * seconds ticks, e.g. 100 ticks for the default 5 s.
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, this::pollSafely, 20L * 20, 20L * seconds);
        plugin.getLogger().info("[dashboard] Remote actions enabled — checking for staff actions every " + seconds + "s.");
    }

    public void stop() {
        if (task != null) task.cancel();
    }

    /**
     * A tick that finds a poll still running is skipped. Any throwable from poll is swallowed so
     * it never escapes the timer task, and the finally clears the flag so the next tick can poll
     * again.
     */
    private void pollSafely() {
        if (polling) return;
        polling = true;
        try { poll(); } catch (Throwable ignored) { } finally { polling = false; }
    }

    @SuppressWarnings("unchecked")
    private void poll() {
        // The trimmed key is sent as a Bearer token; a blank key skips the whole exchange and
        // leaves queued results where they are.
        String key = plugin.getConfig().getString("dashboard-sync.key", "").trim();
        if (key.isBlank()) return;
        // Flush everything accumulated so far.
        StringBuilder res = new StringBuilder("[");
        boolean first = true;
        String r;
        // Draining removes the results from the queue; they go back on it when the exchange fails.
        // With nothing queued the payload carries "results":[].
        List<String> drained = new ArrayList<>();
        // Joins the raw result strings with commas into a JSON array, e.g. results A and B give
        // [A,B].
        while ((r = results.poll()) != null) {
            drained.add(r);
            if (!first) res.append(',');
            res.append(r);
            first = false;
        }
        res.append(']');
        String payload = "{\"action\":\"poll\",\"results\":" + res + "}";
        HttpResponse<String> resp;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(commandUrl()))
                    .timeout(Duration.ofSeconds(12))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + key)
                    .POST(HttpRequest.BodyPublishers.ofString(payload)).build();
            resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            // On a send failure or timeout the drained results go back at the tail, behind any
            // added meanwhile, so their order can change across retries.
            results.addAll(drained);
            return;
        }
        // A non-2xx status also puts results back; e.g. 401 / 100 = 4, which is not 2.
        if (resp.statusCode() / 100 != 2) { results.addAll(drained); return; }
        Map<String, Object> j = JsonParse.object(resp.body());
        // Once the status is 2xx the drained results are not requeued, even if the body is not a
        // JSON object or has no commands list.
        if (j == null || !(j.get("commands") instanceof List<?>)) return;
        // Entries that are not JSON objects are skipped; each object is scheduled as its own
        // main-thread task, so no command runs on this async thread.
        for (Object o : (List<Object>) j.get("commands")) {
            if (!(o instanceof Map<?, ?> c)) continue;
            Map<String, Object> cmd = (Map<String, Object>) c;
            // Run on the main thread — kicks, bans and config writes must be.
            plugin.getServer().getScheduler().runTask(plugin, () -> execute(cmd));
        }
    }

    /**
     * Derives the command endpoint from the configured ingest URL by swapping a trailing
     * /api/ingest for /api/command. A configured URL without that suffix falls back to the fixed
     * default command URL, not to the configured host.
     */
    private String commandUrl() {
        String ingest = plugin.getConfig().getString("dashboard-sync.url", "https://www.portal.example/api/ingest");
        String suffix = "/api/ingest";
        if (ingest.endsWith(suffix)) return ingest.substring(0, ingest.length() - suffix.length()) + "/api/command";
        return "https://www.portal.example/api/command";
    }

    // ---------------- execution ----------------

    private void execute(Map<String, Object> c) {
        // str turns missing fields into "", so an absent cmd reaches run and fails as an unknown
        // command; cid is echoed back so the dashboard can match each result to its request.
        String cid = str(c.get("cid"));
        String cmd = str(c.get("cmd"));
        // A missing or non-object args becomes an empty map, so every argument then reads as "" or
        // as its default.
        Map<String, Object> args = mapOf(c.get("args"));

        // The read-only queries return data, not a status line.
        if (cmd.equals("inspect") || cmd.equals("peekcontainer") || cmd.equals("explain")) {
            // Queries build and queue their own result, which carries a data field.
            executeQuery(cid, cmd, args);
            return;
        }

        boolean ok = false;
        String msg;
        try {
            // ActionError messages are returned as they are, while any other throwable is reported
            // only as "internal error", with its detail written to the server log.
            msg = run(cmd, args);
            ok = true;
        } catch (ActionError e) {
            msg = e.getMessage();
        } catch (Throwable t) {
            msg = "internal error";
            plugin.getLogger().warning("[dashboard] action '" + cmd + "' failed: " + t.getMessage());
        }
        // Exactly one result is queued per command whatever the outcome; ok is true only when run
        // returned normally.
        results.add(new Json().put("cid", cid).put("cmd", cmd).put("ok", ok).put("msg", msg).toString());
    }

    /** inspect / peekcontainer / explain — returns data. Runs on the main thread. */
    private void executeQuery(String cid, String cmd, Map<String, Object> args) {
        // data stays null on failure, so a failed query's result has msg but no data key.
        boolean ok = false;
        String msg = "";
        String data = null;
        try {
            data = switch (cmd) {
                case "inspect" -> inspectPlayer(str(args.get("player")));
                case "explain" -> explainPlayer(str(args.get("player")));
                // The default branch handles peekcontainer, since execute only routes the three
                // query names here; missing or non-numeric coordinates become 0.
                default -> inspectContainer(str(args.get("world")),
                        intOf(args.get("x"), 0), intOf(args.get("y"), 0), intOf(args.get("z"), 0));
            };
            ok = true;
        } catch (ActionError e) {
            msg = e.getMessage();
        } catch (Throwable t) {
            msg = "internal error";
            plugin.getLogger().warning("[dashboard] query '" + cmd + "' failed: " + t.getMessage());
        }
        Json j = new Json().put("cid", cid).put("cmd", cmd).put("ok", ok).put("msg", msg);
        // data is already JSON text, so it is inserted raw rather than as a quoted string.
        if (data != null) j.putRaw("data", data);
        results.add(j.toString());
    }

    /**
     * Maps each command name to its action and reads its arguments. Numbers go through intOf, so a
     * tempban without a numeric minutes lasts 60 minutes. setcheck enables only for a JSON boolean
     * true; a string "true" disables.
     */
    private String run(String cmd, Map<String, Object> a) throws ActionError {
        return switch (cmd) {
            case "kick" -> doKick(str(a.get("player")), str(a.get("reason")));
            case "tempban" -> doTempban(str(a.get("player")), str(a.get("reason")), intOf(a.get("minutes"), 60));
            case "ban" -> doBan(str(a.get("player")), str(a.get("reason")));
            case "unban" -> doUnban(str(a.get("player")));
            case "freeze" -> doFreeze(str(a.get("player")));
            case "notify" -> doNotify(str(a.get("player")), str(a.get("message")));
            case "broadcast" -> doBroadcast(str(a.get("message")));
            case "setcheck" -> doSetcheck(str(a.get("check")), boolOf(a.get("enabled")));
            case "setconfig" -> doSetconfig(str(a.get("path")), a.get("value"));
            case "addbannedword" -> doAddBannedWord(str(a.get("word")));
            case "removebannedword" -> doRemoveBannedWord(str(a.get("word")));
            case "reload" -> doReload();
            case "alerttest" -> doAlertTest();
            // Unknown names come back as ok false with the message "unknown command".
            default -> throw new ActionError("unknown command");
        };
    }

    // ---- actions ----

    private String doKick(String name, String reason) throws ActionError {
        // The player must be online. The history counter and, when the record store exists, the
        // punishment record are written before the kick.
        Player p = online(name);
        plugin.bans().incrementHistory(p.getUniqueId(), "kick");
        if (plugin.records() != null) plugin.records().recordPunishment(p.getUniqueId(), p.getName(), "kick", reason, null, 0);
        // The reason is escaped so any tag markup in it is shown as text instead of being parsed.
        p.kick(Msg.mm("<red>" + esc(reason) + "</red>"));
        plugin.discord().send("⚠ **Kick** " + p.getName() + " — " + reason + " (dashboard)");
        punishBroadcast(p.getName() + " was kicked — " + reason);
        return "Kicked " + p.getName();
    }

    private String doBan(String name, String reason) throws ActionError {
        // The appeal code is created once so the same code goes into the ban record, kick screen,
        // Discord message and result. Expiry 0 is passed for a permanent ban.
        String code = plugin.bans().newAppealCode();
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            plugin.bans().recordBan(online.getUniqueId(), online.getName(), reason, code, 0);
            if (plugin.records() != null) plugin.records().recordPunishment(online.getUniqueId(), online.getName(), "ban", reason, code, 0);
            online.kick(banScreen(reason, code, 0));
            plugin.discord().send("⛔ **Ban** " + online.getName() + " — " + reason + " · appeal " + code + " (dashboard)");
            punishBroadcast(online.getName() + " was banned — appeal code " + code);
            return "Banned " + online.getName() + " (appeal " + code + ")";
        }
        // The offline path needs a cached player, otherwise it fails and nothing is recorded. The
        // typed name stands in when the cached profile has no name. This path sends no staff
        // broadcast.
        OfflinePlayer op = cachedOffline(name);
        plugin.bans().recordBan(op.getUniqueId(), op.getName() != null ? op.getName() : name, reason, code, 0);
        if (plugin.records() != null) plugin.records().recordPunishment(op.getUniqueId(), op.getName() != null ? op.getName() : name, "ban", reason, code, 0);
        plugin.discord().send("⛔ **Ban** " + name + " (offline) — " + reason + " · appeal " + code + " (dashboard)");
        return "Banned offline player " + name + " (appeal " + code + ")";
    }

    private String doTempban(String name, String reason, int minutes) throws ActionError {
        // Long arithmetic gives an absolute expiry, e.g. 90 minutes is now + 5,400,000 ms.
        long expires = System.currentTimeMillis() + minutes * 60_000L;
        // For 60 minutes with reason "spam" the label is "spam (temporary, 1h)". The label is what
        // is stored and shown on the ban screen, while Discord gets the bare reason.
        String label = reason + " (temporary, " + humanDuration(minutes) + ")";
        String code = plugin.bans().newAppealCode();
        Player online = Bukkit.getPlayerExact(name);
        UUID uuid;
        String display;
        if (online != null) {
            uuid = online.getUniqueId();
            display = online.getName();
        } else {
            OfflinePlayer op = cachedOffline(name);
            uuid = op.getUniqueId();
            display = op.getName() != null ? op.getName() : name;
        }
        // A tempban passes the absolute expiry time here; doBan passes 0.
        plugin.bans().recordBan(uuid, display, label, code, expires);
        plugin.bans().incrementHistory(uuid, "tempban");
        if (plugin.records() != null) plugin.records().recordPunishment(uuid, display, "tempban", label, code, expires);
        if (online != null) online.kick(banScreen(label, code, expires));
        plugin.discord().send("⛔ **Tempban** " + display + " — " + reason + " (" + humanDuration(minutes) + ") · appeal " + code + " (dashboard)");
        punishBroadcast(display + " was temporarily banned — appeal code " + code);
        return "Tempbanned " + display + " for " + humanDuration(minutes) + " (appeal " + code + ")";
    }

    private String doUnban(String name) throws ActionError {
        // unbanByName returns the name it unbanned, or null when nothing matched, which is
        // reported as a failure.
        String unbanned = plugin.bans().unbanByName(name);
        if (unbanned == null) throw new ActionError(name + " is not banned");
        plugin.discord().send("✅ **Unban** " + unbanned + " (dashboard)");
        return "Unbanned " + unbanned;
    }

    private String doFreeze(String name) throws ActionError {
        Player p = online(name);
        // toggle returns the new state, so repeated freeze commands alternate between frozen and
        // unfrozen.
        boolean frozen = plugin.freeze().toggle(p);
        return (frozen ? "Froze " : "Unfroze ") + p.getName();
    }

    private String doNotify(String name, String message) throws ActionError {
        // The blank check comes first, so an empty message fails with "empty message" even when
        // the player is offline.
        if (message.isBlank()) throw new ActionError("empty message");
        Player p = online(name);
        p.sendMessage(Msg.mm("<gray>[</gray><aqua>Staff</aqua><gray>]</gray> <white>" + esc(message) + "</white>"));
        return "Message sent to " + p.getName();
    }

    private String doBroadcast(String message) throws ActionError {
        if (message.isBlank()) throw new ActionError("empty message");
        plugin.getServer().broadcast(Msg.mm("<gray>[</gray><aqua>Server</aqua><gray>]</gray> <white>" + esc(message) + "</white>"));
        return "Broadcast sent";
    }

    private String doSetcheck(String check, boolean enabled) throws ActionError {
        String canonical = null;
        // Ids match case-insensitively, but the config key uses the id exactly as registered, so a
        // request in any letter case writes to the same path.
        for (dev.sentinel.checks.Check ch : plugin.checks().getChecks()) {
            if (ch.id().equalsIgnoreCase(check)) {
                canonical = ch.id();
                break;
            }
        }
        if (canonical == null) throw new ActionError("unknown check: " + check);
        plugin.getConfig().set("checks." + canonical + ".enabled", enabled);
        plugin.saveConfig();
        return (enabled ? "Enabled" : "Disabled") + " check " + canonical;
    }

    private String doSetconfig(String path, Object value) throws ActionError {
        // Only the path prefix is tested: "checks.x.enabled" passes, while "dashboard-sync.key" is
        // refused. The value is stored exactly as parsed from the JSON, of whatever type.
        if (!allowedConfigPath(path)) throw new ActionError("that setting can't be changed from the dashboard");
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        return "Set " + path + " = " + value;
    }

    /** Append a single word to the banned-word moderation list. */
    private String doAddBannedWord(String word) throws ActionError {
        // The word is trimmed and must be 1 to 64 characters. A case-insensitive duplicate returns
        // a success-style message without rewriting the config.
        String w = word == null ? "" : word.trim();
        if (w.isEmpty()) throw new ActionError("empty word");
        if (w.length() > 64) throw new ActionError("word too long");
        // A mutable copy is edited and then written back as a whole list before saving.
        List<String> words = new ArrayList<>(
                plugin.getConfig().getStringList("chat.banned-words"));
        for (String existing : words) {
            if (existing.equalsIgnoreCase(w)) return "\"" + w + "\" is already banned";
        }
        words.add(w);
        plugin.getConfig().set("chat.banned-words", words);
        plugin.saveConfig();
        return "Added \"" + w + "\" to the banned-word list (" + words.size() + " total)";
    }

    /** Remove a single word from the banned-word list (case-insensitive). */
    private String doRemoveBannedWord(String word) throws ActionError {
        String w = word == null ? "" : word.trim();
        if (w.isEmpty()) throw new ActionError("empty word");
        List<String> words = new ArrayList<>(
                plugin.getConfig().getStringList("chat.banned-words"));
        // Removes every case-insensitive match, so both "Foo" and "foo" go in one call.
        boolean removed = words.removeIf(existing -> existing.equalsIgnoreCase(w));
        if (!removed) throw new ActionError("\"" + w + "\" is not on the banned-word list");
        plugin.getConfig().set("chat.banned-words", words);
        plugin.saveConfig();
        return "Removed \"" + w + "\" from the banned-word list (" + words.size() + " remaining)";
    }

    private String doReload() {
        // Reloads from disk; changes made earlier through setcheck, setconfig or the word commands
        // were already saved, so they persist.
        plugin.reloadConfig();
        return "Configuration reloaded";
    }

    /** Proves the alert + delivery path without waiting for a real flag. */
    private String doAlertTest() {
        plugin.alerts().broadcast(
                "<yellow>Sentinel — test alert from the dashboard. Staff alerts are working.</yellow>", true);
        return "Test alert sent to staff";
    }

    // ---------------- evidence timeline ----------------

    /**
     * The evidence timeline for one player as a JSON object: every flag as a
     * timestamped, vl-graded entry, each carrying the check that fired, the
     * human detail, and a suspicion delta — plus the replay clip taken at that
     * moment, when there is one.
     */
    private String explainPlayer(String name) throws ActionError {
        // The timeline is built from the evidence log lines for the UUID, each parsed as a JSON
        // object, paired with replay metadata from the record store.
        if (name.isBlank()) throw new ActionError("missing player");
        RecordStore store = plugin.records();
        // Resolve a UUID either from the live server or from the persistent
        // record (so a player who's gone offline can still be explained).
        UUID id = null;
        Player online = Bukkit.getPlayerExact(name);
        RecordStore.Record rec = store != null ? store.lookupByName(name) : null;
        // The live player's UUID wins over the stored record; a malformed stored UUID becomes null
        // and fails as "no record".
        if (online != null) id = online.getUniqueId();
        else if (rec != null) id = safeUuid(rec.uuid);
        if (id == null) throw new ActionError("no record for " + name);

        // Evidence lines and replay clips are both requested with a limit of 80; without a record
        // store there are no clips, so every entry gets -1.
        List<String> lines = plugin.evidence().tail(id, 80);
        List<RecordStore.ReplayMeta> clips =
                store != null ? store.recentReplays(id, 80) : List.of();

        StringBuilder entries = new StringBuilder("[");
        boolean first = true;
        // Tracks the running suspicion so each entry's delta is its change since the previous
        // parsed line. Values 2.5 then 4.0 give deltas 2.5 and 1.5; a line without suspicion
        // inherits the previous value and gets delta 0.
        double prevSuspicion = 0;
        for (String line : lines) {
            Map<String, Object> fields = JsonParse.object(line);
            // Unparseable lines are skipped and do not move the running suspicion.
            if (fields == null) continue;
            long time = longField(fields, "time", 0);
            double suspicion = doubleField(fields, "suspicion", prevSuspicion);
            double delta = suspicion - prevSuspicion;
            prevSuspicion = suspicion;
            if (!first) entries.append(',');
            first = false;
            entries.append(new Json()
                    .put("time", time)
                    .put("check", str(fields.get("check")))
                    .put("detail", str(fields.get("detail")))
                    .put("vl", str(fields.get("vl")))
                    .put("delta", delta)
                    .put("suspicion", suspicion)
                    .put("shadow", Boolean.TRUE.equals(fields.get("shadow")))
                    .put("heldBackBan", Boolean.TRUE.equals(fields.get("held-back-ban")))
                    // The replay seq nearest the flag (within 3 s), or -1.
                    .put("replayClip", nearestClip(clips, time))
                    .toString());
        }
        entries.append(']');

        // entries counts every raw line, including unparseable ones, so it can be larger than the
        // timeline array.
        Json j = new Json().put("player", name).put("entries", lines.size());
        j.putRaw("timeline", entries.toString());
        return j.toString();
    }

    /** The seq of the replay clip closest in time to {@code flagTime}, within 3 s. */
    private static int nearestClip(List<RecordStore.ReplayMeta> clips, long flagTime) {
        // bestDiff starts at 3000 ms and the comparison is strict, so a clip exactly 3000 ms away
        // never matches. Among clips 1000 and 2500 ms away the first wins; on a tie the earlier
        // clip in the list is kept.
        int best = -1;
        long bestDiff = 3000L;
        for (RecordStore.ReplayMeta m : clips) {
            long diff = Math.abs(m.time - flagTime);
            if (diff < bestDiff) { bestDiff = diff; best = m.seq; }
        }
        return best;
    }

    private static UUID safeUuid(String s) {
        // Returns null instead of throwing for malformed text, which explainPlayer treats as no
        // record.
        try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Accepts a JSON number or numeric text: " 42 " gives 42, while "4.2" fails Long.parseLong and
     * yields the default. A number such as 4.7 truncates to 4.
     */
    private static long longField(Map<String, Object> f, String key, long def) {
        Object v = f.get(key);
        if (v instanceof Number n) return n.longValue();
        try { return v == null ? def : Long.parseLong(String.valueOf(v).trim()); } catch (NumberFormatException e) { return def; }
    }

    private static double doubleField(Map<String, Object> f, String key, double def) {
        Object v = f.get(key);
        if (v instanceof Number n) return n.doubleValue();
        try { return v == null ? def : Double.parseDouble(String.valueOf(v).trim()); } catch (NumberFormatException e) { return def; }
    }

    // ---------------- inspection / container peek ----------------

    private String inspectPlayer(String name) throws ActionError {
        // Only online players can be inspected; the result mixes plain fields with raw JSON arrays
        // built by the helpers below.
        Player p = online(name);
        Location l = p.getLocation();
        PlayerInventory inv = p.getInventory();
        Json j = new Json()
                .put("player", p.getName())
                .put("uuid", p.getUniqueId().toString())
                .put("health", round1(p.getHealth()))
                .put("maxHealth", round1(maxHealth(p)))
                .put("food", p.getFoodLevel())
                .put("saturation", round1(p.getSaturation()))
                .put("level", p.getLevel())
                .put("exp", round1(p.getExp() * 100.0F))
                .put("gamemode", p.getGameMode().name())
                .put("world", l.getWorld() == null ? "" : l.getWorld().getName())
                .put("x", l.getBlockX()).put("y", l.getBlockY()).put("z", l.getBlockZ())
                .put("ping", p.getPing());
        j.putRaw("effects", effectsJson(p.getActivePotionEffects()));
        // Armour keeps empty slots so indexes 0 to 3 stay fixed; the other lists drop empty slots
        // but keep the original slot numbers.
        j.putRaw("armor", itemsJson(inv.getArmorContents(), true));
        ItemStack off = inv.getItemInOffHand();
        // The off-hand item carries no slot field (slot -1), and is the JSON literal null when
        // empty.
        j.putRaw("offhand", off.getType().isAir() ? "null" : itemJson(-1, off));
        j.putRaw("inventory", itemsJson(inv.getStorageContents(), false));
        j.putRaw("enderchest", itemsJson(p.getEnderChest().getContents(), false));
        return j.toString();
    }

    /**
     * Read-only peek at a container block — a chest, barrel and the like.
     */
    private String inspectContainer(String worldName, int x, int y, int z) throws ActionError {
        World world = Bukkit.getWorld(worldName);
        if (world == null) throw new ActionError("unknown world: " + worldName);
        // Chunk coordinates are block coordinates shifted right by 4, e.g. x 17 is chunk 1 and x
        // -1 is chunk -1. An unloaded chunk is refused only when allow-chunk-load is false; with
        // the default true the block is read anyway.
        if (!world.isChunkLoaded(x >> 4, z >> 4) && !plugin.getConfig().getBoolean("dashboard-sync.allow-chunk-load", true)) {
            throw new ActionError("that chunk isn't loaded");
        }
        Block b = world.getBlockAt(x, y, z);
        BlockState state = b.getState();
        Inventory inv;
        // Any block state exposing an inventory is accepted; otherwise the error names the block
        // type actually found.
        if (state instanceof DoubleChest dc) inv = dc.getInventory();
        else if (state instanceof Container c) inv = c.getInventory();
        else throw new ActionError("no container at " + x + "," + y + "," + z + " (found " + b.getType().getKey().getKey() + ")");
        Json j = new Json().put("world", worldName).put("x", x).put("y", y).put("z", z)
                .put("container", b.getType().getKey().getKey());
        j.putRaw("items", itemsJson(inv.getContents(), false));
        return j.toString();
    }

    // ---------------- JSON helpers ----------------

    private static double maxHealth(Player p) {
        // Falls back to 20.0 when the player has no max-health attribute.
        AttributeInstance attr = p.getAttribute(Attribute.MAX_HEALTH);
        return attr == null ? 20.0 : attr.getValue();
    }

    private static double round1(double v) {
        // Rounds to one decimal: 19.96 becomes 20.0 and 7.25 becomes 7.3.
        return Math.round(v * 10.0) / 10.0;
    }

    private static String effectsJson(Collection<PotionEffect> effects) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (PotionEffect e : effects) {
            if (!first) sb.append(',');
            first = false;
            sb.append(new Json().put("type", e.getType().getKey().getKey())
                    .put("amplifier", e.getAmplifier() + 1)
                    .put("seconds", e.getDuration() / 20).toString());
        }
        return sb.append(']').toString();
    }

    /** @param keepGaps whether to emit null entries so armour keeps its 0-3 slot mapping */
    private static String itemsJson(ItemStack[] items, boolean keepGaps) {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (int i = 0; i < items.length; i++) {
            ItemStack it = items[i];
            if (it == null || it.getType().isAir()) {
                if (!keepGaps) continue;
                if (!first) sb.append(',');
                first = false;
                // Placeholder entry for an empty armour slot, keeping its slot number.
                sb.append("{").append("\"slot\":").append(i).append(",\"item\":null}");
                continue;
            }
            if (!first) sb.append(',');
            first = false;
            sb.append(itemJson(i, it));
        }
        return sb.append(']').toString();
    }

    private static String itemJson(int slot, ItemStack it) {
        Json j = new Json();
        // Slot -1 omits the slot field.
        if (slot >= 0) j.put("slot", slot);
        j.put("item", it.getType().getKey().getKey()).put("amount", it.getAmount());
        if (it.hasItemMeta()) {
            var meta = it.getItemMeta();
            if (meta.hasDisplayName()) {
                j.put("name", PlainTextComponentSerializer.plainText().serialize(meta.displayName()));
            }
            // Durability left as a percentage of the maximum: max 250 with 50 damage leaves 200,
            // giving 80. Items with no maximum durability get no field.
            if (meta instanceof org.bukkit.inventory.meta.Damageable dmg && it.getType().getMaxDurability() > 0) {
                int max = it.getType().getMaxDurability();
                int left = max - dmg.getDamage();
                j.put("durabilityPct", Math.round(left * 100.0 / max));
            }
        }
        if (!it.getEnchantments().isEmpty()) {
            StringBuilder ench = new StringBuilder("[");
            boolean first = true;
            for (Map.Entry<org.bukkit.enchantments.Enchantment, Integer> en : it.getEnchantments().entrySet()) {
                if (!first) ench.append(',');
                first = false;
                // Each enchantment is one string of its key, a space and its level.
                ench.append('"').append(en.getKey().getKey().getKey()).append(' ').append(en.getValue()).append('"');
            }
            j.putRaw("enchants", ench.append(']').toString());
        }
        return j.toString();
    }

    // ---------------- plumbing ----------------

    private Player online(String name) throws ActionError {
        // Requires an exact name match against online players.
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) throw new ActionError(name + " is not online");
        return p;
    }

    private OfflinePlayer cachedOffline(String name) throws ActionError {
        // Uses only the server's cached profile, so a name never seen on this server fails instead
        // of being looked up.
        OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(name);
        if (op == null) throw new ActionError(name + " has never been seen on this server");
        return op;
    }

    private net.kyori.adventure.text.Component banScreen(String reason, String code, long expires) {
        // Fills the placeholders in the ban-screen message; expiry 0 is passed through to the
        // BanStore helpers for the ban line and time left.
        return Msg.mm(Msg.msg("ban-screen")
                .replace("<banline>", dev.sentinel.core.BanStore.banLine(expires))
                .replace("<reason>", esc(reason))
                .replace("<code>", esc(code))
                .replace("<time>", dev.sentinel.core.BanStore.timeLeft(expires))
                .replace("<appeal>", plugin.getConfig().getString("punishments.appeal-domain", "portal.example")));
    }

    private void punishBroadcast(String text) {
        // Staff broadcast of punishments is on unless the config turns it off.
        if (plugin.getConfig().getBoolean("punishments.broadcast-punishments", true)) {
            plugin.alerts().broadcast("<red>" + esc(text) + "</red>", true);
        }
    }

    private boolean allowedConfigPath(String path) {
        for (String prefix : SAFE_CONFIG_PREFIXES) {
            if (path.startsWith(prefix)) return true;
        }
        return false;
    }

    private static String humanDuration(int minutes) {
        // Picks the largest whole unit: 2880 gives "2d", 120 gives "2h", 90 gives "90m", and 0
        // gives "0d" because 0 % 1440 is 0.
        if (minutes % 1440 == 0) return (minutes / 1440) + "d";
        if (minutes % 60 == 0) return (minutes / 60) + "h";
        return minutes + "m";
    }

    private static String esc(String s) {
        // Puts a backslash before each "<" so the text cannot open a tag; null becomes "".
        return s == null ? "" : s.replace("<", "\\<");
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static boolean boolOf(Object o) {
        // True only for an actual Boolean true, not for strings or numbers.
        return o instanceof Boolean b && b;
    }

    private static int intOf(Object o, int def) {
        // Any JSON number is truncated, e.g. 1.9 gives 1; a string such as "5" yields the default.
        return o instanceof Number n ? n.intValue() : def;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapOf(Object o) {
        // The cast does not check key types; anything that is not a map becomes an empty map.
        return o instanceof Map<?, ?> ? (Map<String, Object>) o : Collections.emptyMap();
    }

    /** Our own signal that an action should be reported as failed. The text is safe to show. */
    private static final class ActionError extends Exception {
        /**
         * The message becomes the msg of a failed result sent to the dashboard.
         */
        ActionError(String message) {
            super(message);
        }
    }
}
