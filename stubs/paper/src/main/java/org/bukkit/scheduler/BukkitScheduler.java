// Stand-in for the Paper API: org.bukkit.scheduler.BukkitScheduler, written from Sentinel's calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Tick-driven scheduler. Sync tasks run on the thread that calls {@link #mainThreadHeartbeat()} (the server's main
 * thread); async tasks are handed to a thread pool when due (without delay: at once). Delays and periods are ticks.
 */
public class BukkitScheduler {
    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final Map<Integer, BukkitTask> tasks = new ConcurrentHashMap<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    public void cancelTask(int taskId) {
        BukkitTask t = tasks.remove(taskId);
        if (t != null) t.markCancelled();
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask t : new ArrayList<>(tasks.values())) if (t.getOwner() == plugin) cancelTask(t.getTaskId());
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        delay = Math.max(0, delay);
        // A period of 0 gives a one-shot task in this stub, whereas CraftBukkit turns a period of
        // 0 into 1 and repeats the task every tick; only negative periods mean no repeat there.
        period = period <= 0 ? -1 : period;
        boolean now = !sync && delay == 0;
        long nextRun = !now ? currentTick + delay : period > 0 ? currentTick + period : Long.MAX_VALUE;
        BukkitTask t = new BukkitTask(this, ids.getAndIncrement(), plugin, task, sync, nextRun, period);
        tasks.put(t.getTaskId(), t);
        if (now) submit(t);
        return t;
    }

    /** One tick: runs the sync tasks due now (those scheduled during it wait for the next) and starts due async ones. */
    public void mainThreadHeartbeat() {
        long tick = ++currentTick;
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks.values()) if (t.nextRun <= tick) due.add(t);
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            if (t.sync) {
                run(t);
            } else {
                t.nextRun = t.period > 0 ? tick + t.period : Long.MAX_VALUE;
                submit(t);
            }
        }
    }

    /** Starts one async run on the pool. */
    private void submit(BukkitTask t) {
        synchronized (running) {
            running.removeIf(Future::isDone);
            running.add(pool.submit(() -> {
                try {
                    t.task.run();
                } catch (Throwable ex) {
                    report(t, ex);
                } finally {
                    if (t.period <= 0) tasks.remove(t.getTaskId(), t);
                }
            }));
        }
    }

    private void run(BukkitTask t) {
        if (t.period <= 0) tasks.remove(t.getTaskId(), t);
        try {
            t.task.run();
        } catch (Throwable ex) {
            report(t, ex);
        }
        if (t.period > 0) t.nextRun = currentTick + t.period;
    }

    private void report(BukkitTask t, Throwable ex) {
        logger.log(Level.WARNING, "Task #" + t.getTaskId() + " for " + t.getOwner().getDescription().getFullName()
                + " generated an exception", ex);
    }

    /** Host side: waits (at most timeoutMillis in all) for the async runs started so far, and those they start. */
    public boolean drainAsync(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<Future<?>> snapshot;
            synchronized (running) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) return true;
                snapshot = new ArrayList<>(running);
            }
            for (Future<?> f : snapshot) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    f.get(left, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                    // Failures were reported by the task itself; a timeout ends at the deadline check.
                }
            }
        }
    }

    /** Host side: cancels every task and stops the pool. */
    public void shutdown() {
        for (Integer id : new ArrayList<>(tasks.keySet())) cancelTask(id);
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }
}
