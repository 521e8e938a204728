package dev.sentinel.ai;

import dev.sentinel.Sentinel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every player's {@link BehaviorProfile}, kept in memory and persisted to
 * {@code plugins/Sentinel/ai/profiles.dat}, one {@code <uuid> <profile line>} per line.
 *
 * <p>Thread-safe: the sampler folds windows in off the main thread while commands read on it and
 * the saver writes on a third. {@link #save()} writes only after {@link #markDirty()}, and
 * replaces the file in one move so a crash mid-write never leaves half a file.</p>
 */
public final class ProfileStore {

    private final Sentinel plugin;
    private final Path file;
    private final Map<UUID, BehaviorProfile> profiles = new ConcurrentHashMap<>();
    private volatile boolean dirty;

    public ProfileStore(Sentinel plugin) {
        this.plugin = plugin;
        this.file = plugin.getDataFolder().toPath().resolve("ai").resolve("profiles.dat");
    }

    /** Reads the stored profiles; unreadable lines are skipped. */
    public synchronized void load() {
        if (!Files.exists(file)) return;
        int loaded = 0;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int sp = line.indexOf(' ');
                if (sp <= 0) continue;
                UUID id;
                try {
                    id = UUID.fromString(line.substring(0, sp));
                } catch (IllegalArgumentException bad) {
                    continue;
                }
                profiles.put(id, BehaviorProfile.deserialize(id, line.substring(sp + 1)));
                loaded++;
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[ai] Could not read profiles: " + e.getMessage());
        }
        if (loaded > 0) plugin.getLogger().info("[ai] Loaded " + loaded + " behaviour profile(s).");
    }

    /** Writes every profile if anything changed since the last save. */
    public synchronized void save() {
        if (!dirty) return;
        dirty = false;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<UUID, BehaviorProfile> e : profiles.entrySet()) {
            String line = serialize(e.getValue());
            if (line == null) {
                // Still being written by the sampler; the next save picks it up.
                dirty = true;
                continue;
            }
            sb.append(e.getKey()).append(' ').append(line).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling("profiles.dat.tmp");
            Files.writeString(tmp, sb, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            dirty = true;
            plugin.getLogger().warning("[ai] Could not save profiles: " + e.getMessage());
        }
    }

    /** A profile the sampler is updating can change under the serializer; it is retried a few times. */
    private static String serialize(BehaviorProfile p) {
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                return p.serialize();
            } catch (ConcurrentModificationException busy) {
                Thread.onSpinWait();
            }
        }
        return null;
    }

    public void markDirty() {
        dirty = true;
    }

    /** Removes profiles not seen since {@code cutoffMs}; returns how many went. */
    public int purgeOlderThan(long cutoffMs) {
        int before = profiles.size();
        profiles.values().removeIf(p -> p.lastSeen < cutoffMs);
        int removed = before - profiles.size();
        if (removed > 0) dirty = true;
        return removed;
    }

    /** The player's profile, created on first use; the stored name follows the player's current name. */
    public BehaviorProfile get(UUID uuid, String name) {
        BehaviorProfile p = profiles.computeIfAbsent(uuid, id -> {
            dirty = true;
            return new BehaviorProfile(id, name);
        });
        if (name != null && !name.equals(p.name)) {
            p.name = name;
            dirty = true;
        }
        return p;
    }

    /** A read-only view of every profile. */
    public Collection<BehaviorProfile> all() {
        return Collections.unmodifiableCollection(profiles.values());
    }

    /** How many profiles have at least {@code minMinutes} of observation. */
    public int matureCount(double minMinutes) {
        int n = 0;
        for (BehaviorProfile p : profiles.values()) {
            if (p.mature(minMinutes)) n++;
        }
        return n;
    }

    /**
     * The server norm for one metric: each mature player contributes their own mean once, so a
     * heavy player counts no more than a light one. Empty (never null) when nobody qualifies.
     */
    public RunningStat population(String metric, double minMinutes) {
        RunningStat pop = new RunningStat();
        for (BehaviorProfile p : matureWith(metric, minMinutes)) {
            pop.add(p.metrics().get(metric).mean());
        }
        return pop;
    }

    /** Mature profiles that have recorded at least one value of {@code metric}. */
    List<BehaviorProfile> matureWith(String metric, double minMinutes) {
        List<BehaviorProfile> out = new ArrayList<>();
        for (BehaviorProfile p : profiles.values()) {
            if (!p.mature(minMinutes)) continue;
            RunningStat s = p.metrics().get(metric);
            if (s != null && s.count() > 0) out.add(p);
        }
        return out;
    }
}
