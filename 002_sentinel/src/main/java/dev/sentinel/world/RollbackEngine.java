/*
 * Undoes or redoes logged block changes within a square area around a point, over a time window
 * and optionally for one user. `parse` turns `t:/r:/u:/#preview` tokens into `Params`. `run`
 * claims the `running` flag, then queries the record store off the main thread. It either reports
 * a preview count or hands the rows to `apply`, which changes blocks in batches on the main
 * thread. The changed row ids are then passed to `markRolledBack` off-thread. `running` allows one
 * run at a time; it is cleared when a run is refused for a missing world, fails its scan, finds
 * nothing, only previews, aborts or finishes.
 */
package dev.sentinel.world;

import dev.sentinel.Sentinel;
import dev.sentinel.store.RecordStore;
import dev.sentinel.util.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitTask;

/**
 * Rollback and restore of logged block changes, spread across ticks.
 *
 * <p>Parameters:
 * <pre>  t:2h   how far back to look
 *  r:20   radius around the origin
 *  u:name who to roll back (omit for everyone)
 *  #preview   count without changing anything</pre>
 *
 * <p>Only block data is reapplied (through {@code BlockData}); container inventory contents
 * and other tile-entity data are not restored.
 */
public class RollbackEngine {

    private final Sentinel plugin;

    /**
     * `since` is an absolute epoch-millis cutoff (now minus the duration), `radius` is in blocks,
     * and a null `user` means everyone.
     */
    public record Params(long since, int radius, String user, boolean preview) {}

    /**
     * Atomic because `run` claims it with compareAndSet, and it is cleared from both the async
     * scan thread and the main thread.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public RollbackEngine(Sentinel plugin) {
        this.plugin = plugin;
    }

    public boolean isRunning() {
        return running.get();
    }

    /** Parse {@code t:2h r:20 u:name #preview} style arguments. */
    public static Params parse(CommandSender to, String[] args, int from) {
        // 0 marks "no time given". The check after the loop turns it into an error.
        long since = 0;
        int radius = 10;
        String user = null;
        boolean preview = false;

        for (int i = from; i < args.length; i++) {
            // Keys and values are lower-cased for matching. The user value is taken from the raw
            // argument, so its case is kept.
            String a = args[i].toLowerCase(Locale.ROOT);
            if (a.equals("#preview") || a.equals("preview")) { preview = true; continue; }
            int c = a.indexOf(':');
            // Tokens with no colon, other than the preview flag, are skipped silently.
            if (c < 0) continue;
            String k = a.substring(0, c), v = a.substring(c + 1);
            // "t:" with nothing after it is skipped, which then leads to the missing-time error.
            if (v.isEmpty()) continue;
            switch (k) {
                case "t", "time" -> {
                    long ms = parseDuration(v);
                    if (ms <= 0) {
                        Msg.send(to, "<red>Bad time: <white>" + v + "</white> — try 30m, 2h, 3d.</red>");
                        return null;
                    }
                    // If t: appears more than once, the last one wins.
                    since = System.currentTimeMillis() - ms;
                }
                case "r", "radius" -> {
                    try { radius = Integer.parseInt(v); }
                    catch (NumberFormatException e) {
                        Msg.send(to, "<red>Bad radius: <white>" + v + "</white></red>");
                        return null;
                    }
                    if (radius < 1 || radius > 500) {
                        Msg.send(to, "<red>Radius must be 1–500.</red>");
                        return null;
                    }
                }
                // Cut from the original argument rather than the lower-cased copy, so the user
                // name keeps its case.
                case "u", "user" -> user = args[i].substring(c + 1);
                default -> { /* ignored */ }
            }
        }
        if (since == 0) {
            Msg.send(to, "<red>A time is required, e.g. <white>t:2h</white>.</red>");
            return null;
        }
        return new Params(since, radius, user, preview);
    }

    /** 30m, 2h, 3d, 1w -> millis. Bare numbers are minutes. */
    public static long parseDuration(String s) {
        // `num` is -1 while no digits are pending, so a unit letter can tell "no number" apart
        // from "0".
        long total = 0, num = -1;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') { num = (num < 0 ? 0 : num) * 10 + (ch - '0'); continue; }
            // A unit with no number before it, as in "h", makes the whole string invalid.
            if (num < 0) return 0;
            long mult = switch (ch) {
                case 's' -> 1_000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                case 'w' -> 604_800_000L;
                default -> 0L;
            };
            // Any unknown character makes the result 0, which `parse` rejects. For example,
            // "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000, while "2x" gives 0.
            if (mult == 0) return 0;
            total += num * mult;
            num = -1;
        }
        // Trailing digits count as minutes. "90" gives 5,400,000, and "1h5" gives 3,600,000 +
        // 300,000.
        if (num >= 0) total += num * 60_000L;   // bare number = minutes
        return total;
    }

    /**
     * @param restore true = apply the opposite of what is recorded (undo a rollback)
     */
    public void run(CommandSender to, Location centre, Params p, boolean restore) {
        // Checked before the flag is claimed, so this exit has nothing to reset.
        if (plugin.records() == null) {
            Msg.send(to, "<gray>Record store unavailable.</gray>");
            return;
        }
        // Only the caller that flips false to true goes on; any concurrent call is refused here.
        if (!running.compareAndSet(false, true)) {
            Msg.send(to, "<red>A rollback is already running. Wait for it to finish.</red>");
            return;
        }
        World world = centre.getWorld();
        // The flag was already claimed, so it must be released before returning.
        if (world == null) { running.set(false); Msg.send(to, "<red>No world.</red>"); return; }
        String wname = world.getName();
        int cx = centre.getBlockX(), cy = centre.getBlockY(), cz = centre.getBlockZ();
        int r = p.radius();
        int maxRows = plugin.getConfig().getInt("block-logger.rollback-max-blocks", 200_000);

        Msg.send(to, "<gray>" + (restore ? "Restoring" : "Rolling back") + " <white>r=" + r
                + "</white> for <white>" + (p.user() == null ? "everyone" : esc(p.user())) + "</white>… <dark_gray>(scanning)</dark_gray>");

        // scan off-thread, apply on the main thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final List<RecordStore.AreaEntry> rows;
            try {
                // The box spans x and z of ±r around the centre and the world's full height.
                // `!restore` is the same value later given to `markRolledBack`.
                rows = plugin.records().lookupArea(wname,
                        cx - r, world.getMinHeight(), cz - r,
                        cx + r, world.getMaxHeight(), cz + r,
                        p.since(), p.user(),
                        !restore,
                        maxRows);
            } catch (Exception ex) {
                // Released before replying. The reply is scheduled back onto the main thread.
                running.set(false);
                plugin.getLogger().warning("rollback scan failed: " + ex.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> Msg.send(to,
                        "<red>Scan failed: " + esc(ex.getMessage()) + "</red>"));
                return;
            }
            if (rows.isEmpty()) {
                running.set(false);
                Bukkit.getScheduler().runTask(plugin, () -> Msg.send(to,
                        "<gray>Nothing to " + (restore ? "restore" : "roll back") + " in that window.</gray>"));
                return;
            }

            // The count is of rows returned. `applyOne` may later skip some of them, for example
            // blocks that are already in the target state.
            if (p.preview()) {
                running.set(false);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Msg.send(to, "<gradient:#9b46ff:#5e8bff><bold>Preview</bold></gradient> <gray>— <white>"
                            + rows.size() + "</white> change(s) would be " + (restore ? "restored" : "rolled back") + ".</gray>");
                    Msg.send(to, "<dark_gray>Run the same command without <white>#preview</white> to apply.</dark_gray>");
                });
                return;
            }
            // Block edits happen on the main thread, so the rows are handed back there.
            Bukkit.getScheduler().runTask(plugin, () -> apply(to, world, rows, restore));
        });
    }

    /**
     * Spread the writes across ticks, at most {@code rollback-per-tick} rows per tick, then
     * mark the changed rows in the store.
     */
    private void apply(CommandSender to, World world, List<RecordStore.AreaEntry> rows, boolean restore) {
        // At least 1, so a zero or negative setting cannot leave the timer spinning with no
        // progress.
        int perTick = Math.max(1, plugin.getConfig().getInt("block-logger.rollback-per-tick", 500));
        List<Long> touched = new ArrayList<>();
        // Single-element arrays let the repeating lambda update counters across ticks, which a
        // captured local could not do.
        final int[] cursor = {0};
        final int[] changed = {0};
        final long started = System.currentTimeMillis();

        // The holder lets the timer cancel itself. It is filled before the first run, which comes
        // one tick later.
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            try {
                // With 1,200 rows and 500 per tick, the three ticks handle rows 0–499, 500–999 and
                // 1000–1199. Then the cursor reaches 1,200 and the run finishes.
                int end = Math.min(cursor[0] + perTick, rows.size());
                for (int i = cursor[0]; i < end; i++) {
                    RecordStore.AreaEntry ae = rows.get(i);
                    if (applyOne(world, ae, restore)) {
                        changed[0]++;
                        // Only rows that actually changed a block are marked. Skipped rows stay
                        // unmarked.
                        touched.add(ae.entry().id());
                    }
                }
                cursor[0] = end;
            } catch (Exception ex) {
                // a failed batch must stop the loop, not stall it: it would keep the engine
                // busy forever and refuse every later rollback with "already running"
                holder[0].cancel();
                running.set(false);
                plugin.getLogger().warning("rollback aborted: " + ex);
                Msg.send(to, "<red>Rollback aborted after an error — see console. "
                        + changed[0] + " block(s) had already been changed.</red>");
                return;
            }

            if (cursor[0] >= rows.size()) {
                holder[0].cancel();
                int done = changed[0];
                long ms = System.currentTimeMillis() - started;
                // The flag is cleared only after marking completes, so a new rollback cannot start
                // before the marks are written.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    plugin.records().markRolledBack(touched, !restore);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        running.set(false);
                        Msg.send(to, "<green>" + (restore ? "Restored" : "Rolled back") + " <white>"
                                + done + "</white> block(s) <dark_gray>in " + ms + "ms.</dark_gray>");
                        if (!restore) Msg.send(to, "<dark_gray>Undo with <white>/ac restore</white> using the same arguments.</dark_gray>");
                    });
                });
            }
        }, 1L, 1L);
    }

    /** Set one block to the recorded state, or clear it; returns whether the block changed. */
    private boolean applyOne(World world, RecordStore.AreaEntry ae, boolean restore) {
        RecordStore.BlockEntry en = ae.entry();
        // A rollback clears placed blocks and puts broken ones back. A restore does the opposite.
        // For example, restore=false with placed=true gives false, so the block is cleared to air.
        boolean placeIt = restore == en.placed();
        try {
            Block b = world.getBlockAt(ae.x(), ae.y(), ae.z());
            if (placeIt) {
                BlockData data = resolve(en);
                if (data == null) return false;
                // An unchanged block returns false, so it is neither counted nor marked.
                if (b.getBlockData().equals(data)) return false;   // already like that
                // The false argument applies the data without a physics update.
                b.setBlockData(data, false);
                return true;
            } else {
                if (b.getType() != Material.AIR) {
                    b.setType(Material.AIR, false);
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            // skip this block, don't abort the batch
            return false;
        }
    }

    /** Prefer the exact serialised state; fall back to the bare material. */
    private BlockData resolve(RecordStore.BlockEntry en) {
        // The full serialised state keeps properties such as facing. The material name is used
        // only when that state is absent or cannot be parsed.
        if (en.data() != null && !en.data().isEmpty()) {
            try { return Bukkit.createBlockData(en.data()); }
            catch (IllegalArgumentException ignored) { /* unparseable state: use the material name */ }
        }
        if (en.block() == null) return null;
        Material m = Material.matchMaterial(en.block());
        // Retried with the "minecraft:" prefix when the bare name does not resolve.
        if (m == null) m = Material.matchMaterial("minecraft:" + en.block());
        return m == null ? null : m.createBlockData();
    }

    /**
     * Escapes '<' so that user-supplied text is not read as a formatting tag in the tag-style
     * markup sent through `Msg.send`.
     */
    private static String esc(String s) {
        return s == null ? "?" : s.replace("<", "\\<");
    }
}
