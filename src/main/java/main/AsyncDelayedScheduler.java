package main;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the server's main thread, each on a daemon thread of its own, so a task that
 * blocks (a display's ticker waiting for frames) never holds up another or keeps the server from
 * stopping.
 */
public class AsyncDelayedScheduler {

    public ScheduledFuture<?> scheduleWithDelay(Runnable task, long delay, TimeUnit unit) {
        ScheduledThreadPoolExecutor executor = newExecutor();
        ScheduledFuture<?> future = executor.schedule(task, delay, unit);
        // The delayed task still runs; the thread ends after it.
        executor.shutdown();
        return future;
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        ScheduledThreadPoolExecutor executor = newExecutor();
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, initialDelay, period, unit);
        // The task repeats until it is cancelled; the thread ends after that.
        executor.shutdown();
        return future;
    }

    private static ScheduledThreadPoolExecutor newExecutor() {
        return new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "CineFrameAsync");
            t.setDaemon(true);
            return t;
        });
    }
}
