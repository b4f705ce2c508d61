/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the one main thread, async tasks on a pool; a tick is 50 ms. */
public final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_MILLIS = 50L;

    private final AtomicInteger taskIds = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(runnable -> {
        mainThread = new Thread(runnable, "Server thread");
        return mainThread;
    });
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });

    private record Task(Plugin owner, Future<?> future) implements BukkitTask {
        @Override
        public void cancel() {
            future.cancel(false);
        }
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    ScheduledExecutorService mainExecutor() {
        return main;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, true, task, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, false, task, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, whereas Bukkit treats a negative period as no
        // repeat and runs the task once.
        return schedule(plugin, false, task, delay, Math.max(1L, period));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner() == plugin).forEach(Task::cancel);
        tasks.removeIf(task -> task.owner() == plugin);
    }

    void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private BukkitTask schedule(Plugin plugin, boolean sync, Runnable task, long delay, long period) {
        // Tasks are accepted for a plugin that is not enabled; Bukkit throws
        // IllegalPluginAccessException for such a plugin.
        ScheduledExecutorService executor = sync ? main : async;
        int id = taskIds.incrementAndGet();
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                Logger.getLogger("Minecraft").log(Level.WARNING,
                        "Plugin " + plugin.getName() + " generated an exception while executing task " + id, throwable);
            }
        };
        long delayMillis = Math.max(0L, delay) * TICK_MILLIS;
        Future<?> future = period > 0L
                ? executor.scheduleAtFixedRate(guarded, delayMillis, period * TICK_MILLIS, TimeUnit.MILLISECONDS)
                : executor.schedule(guarded, delayMillis, TimeUnit.MILLISECONDS);
        tasks.removeIf(existing -> existing.future().isDone());
        Task created = new Task(plugin, future);
        tasks.add(created);
        return created;
    }
}
