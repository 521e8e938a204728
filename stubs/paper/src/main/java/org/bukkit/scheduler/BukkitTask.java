// Stand-in for the Paper API: org.bukkit.scheduler.BukkitTask, written from Sentinel's calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task: runs at tick nextRun, then every period ticks when period > 0. */
public class BukkitTask {
    private final BukkitScheduler scheduler;
    private final int id;
    private final Plugin owner;
    final Runnable task;
    final boolean sync;
    final long period;
    volatile long nextRun;
    private volatile boolean cancelled;

    BukkitTask(BukkitScheduler scheduler, int id, Plugin owner, Runnable task, boolean sync, long nextRun, long period) {
        this.scheduler = scheduler;
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        scheduler.cancelTask(id);
    }

    void markCancelled() {
        cancelled = true;
    }
}
