// Stand-in for the Bukkit API: the main-thread scheduler, driven by Bukkit.tick().
package org.bukkit.scheduler;

import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;
    private int lastId;
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, so a catch for that type will not match
        // this IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(++lastId, plugin, task, now + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }
    public void cancelTask(int id) { tasks.forEach(t -> { if (t.id == id) t.cancel(); }); }
    public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancel(); }); }
    public void tick() { // stand-in, for Bukkit.tick(): runs the tasks due, in scheduling order
        now++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.isCancelled()) tasks.remove(t);
            if (t.isCancelled() || t.due > now) continue;
            if (t.period > 0) t.due += t.period; else tasks.remove(t);
            try {
                t.task.run();
            } catch (Throwable e) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + t.id + " of " + t.owner.getName() + " threw an exception", e);
            }
        }
    }
}
