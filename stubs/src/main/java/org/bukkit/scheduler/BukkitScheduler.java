/* Stand-in for the Bukkit API (not served by any registry here): only what the plug-in calls. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/** Main-thread tasks run by tick(), which the server's main thread calls 20 times a second. */
public class BukkitScheduler {
    private record Task(long dueTick, Runnable task) {}

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskLater(plugin, task, 0L); }

    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        tasks.add(new Task(currentTick + Math.max(1L, delayTicks), task));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { async.execute(task); }

    /** Runs the tasks that are due; a task that throws does not stop the others. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.dueTick() <= currentTick && due.add(t));
        }
        for (Task t : due) {
            try {
                t.task().run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
