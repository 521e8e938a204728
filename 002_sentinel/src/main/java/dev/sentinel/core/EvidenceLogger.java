package dev.sentinel.core;

import dev.sentinel.Sentinel;
import dev.sentinel.util.JsonParse;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * The per-player evidence log: one JSON object per line, appended in the order things happened,
 * in {@code plugins/Sentinel/evidence/<uuid>.jsonl}.
 *
 * <p>Every file operation runs on one daemon thread, in submission order, so {@link #log} is
 * safe from any thread (chat runs async) and never blocks the tick, and a {@link #tail} or
 * {@link #clear} sees every line logged before it was called. Once per start, lines older than
 * {@code storage.keep-evidence-days} (default 90; 0 or less keeps everything) are dropped.</p>
 */
public final class EvidenceLogger {

    private final Sentinel plugin;
    private final Path dir;
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sentinel-evidence");
        t.setDaemon(true);
        return t;
    });

    public EvidenceLogger(Sentinel plugin) {
        this.plugin = plugin;
        this.dir = plugin.getDataFolder().toPath().resolve("evidence");
        long keepDays = plugin.getConfig().getLong("storage.keep-evidence-days", 90);
        if (keepDays > 0) {
            long cutoff = System.currentTimeMillis() - keepDays * 86_400_000L;
            io.submit(() -> purgeOlderThan(cutoff));
        }
    }

    /** Appends one entry, a {@link dev.sentinel.util.Json} line (which never holds a raw line break). */
    public void log(UUID uuid, String line) {
        try {
            io.submit(() -> append(uuid, line));
        } catch (RejectedExecutionException afterShutdown) {
            append(uuid, line);
        }
    }

    /** The newest {@code n} entries, oldest first; empty when there are none. */
    public List<String> tail(UUID uuid, int n) {
        if (n <= 0) return List.of();
        return onIoThread(() -> readTail(uuid, n), List.of());
    }

    /** Deletes everything recorded for the player. */
    public void clear(UUID uuid) {
        onIoThread(() -> {
            Files.deleteIfExists(file(uuid));
            return null;
        }, null);
    }

    /** Lets queued writes finish (up to 3 s); called last when the plug-in disables. */
    public void shutdown() {
        io.shutdown();
        try {
            io.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- file work (on the io thread) ----

    private Path file(UUID uuid) {
        return dir.resolve(uuid + ".jsonl");
    }

    private void append(UUID uuid, String line) {
        try {
            Files.createDirectories(dir);
            Files.writeString(file(uuid), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            plugin.getLogger().warning("Evidence write failed for " + uuid + ": " + e.getMessage());
        }
    }

    private List<String> readTail(UUID uuid, int n) throws IOException {
        Path f = file(uuid);
        if (!Files.exists(f)) return List.of();
        Deque<String> last = new ArrayDeque<>(Math.min(n, 1024));
        try (BufferedReader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isBlank()) continue;
                if (last.size() == n) last.removeFirst();
                last.addLast(line);
            }
        }
        return new ArrayList<>(last);
    }

    /** Drops entries whose {@code time} is before the cutoff; files left empty are deleted. */
    private void purgeOlderThan(long cutoff) {
        if (!Files.isDirectory(dir)) return;
        int removed = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.jsonl")) {
            for (Path f : files) {
                List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                List<String> kept = new ArrayList<>(lines.size());
                for (String line : lines) {
                    Map<String, Object> j = JsonParse.object(line);
                    // Lines without a readable time are kept: nothing says how old they are.
                    if (j != null && j.get("time") instanceof Number t && t.longValue() < cutoff) continue;
                    kept.add(line);
                }
                if (kept.size() == lines.size()) continue;
                removed += lines.size() - kept.size();
                if (kept.isEmpty()) {
                    Files.delete(f);
                } else {
                    Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
                    Files.write(tmp, kept, StandardCharsets.UTF_8);
                    Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Evidence retention failed: " + e.getMessage());
        }
        if (removed > 0) plugin.getLogger().info("Evidence retention: removed " + removed + " old entr"
                + (removed == 1 ? "y." : "ies."));
    }

    /**
     * Runs {@code task} behind every write queued so far and waits for it (bounded). After
     * shutdown, or if the wait is cut short, it runs on the calling thread.
     */
    private <T> T onIoThread(Callable<T> task, T fallback) {
        try {
            return io.submit(task).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            plugin.getLogger().warning("Evidence access failed: " + e.getCause());
            return fallback;
        } catch (RejectedExecutionException | java.util.concurrent.TimeoutException e) {
            // falls through to a direct attempt
        }
        try {
            return task.call();
        } catch (Exception e) {
            plugin.getLogger().warning("Evidence access failed: " + e.getMessage());
            return fallback;
        }
    }
}
