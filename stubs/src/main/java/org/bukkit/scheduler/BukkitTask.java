// Stand-in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A class here, whereas in Bukkit BukkitTask is an interface.
 */
public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    long due;
    private boolean cancelled;
    BukkitTask(int id, Plugin owner, Runnable task, long due, long period) { this.id = id; this.owner = owner; this.task = task; this.due = due; this.period = period; }
    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
