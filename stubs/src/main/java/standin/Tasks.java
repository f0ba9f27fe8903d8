/* Stand-in for the Paper server API: the schedulers. */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

// Sync and global-region tasks run on the server thread, async ones on the pool; a tick is 50 ms.
final class Tasks implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {

    private final ScheduledExecutorService sync;
    private final ScheduledExecutorService async;
    private final AtomicInteger ids = new AtomicInteger();

    Tasks(ScheduledExecutorService sync, ScheduledExecutorService async) {
        this.sync = sync;
        this.async = async;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return start(sync, plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return start(sync, plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return start(sync, plugin, task, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return start(async, plugin, task, 0, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return start(async, plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return start(async, plugin, task, delay, Math.max(1L, period));
    }

    public void execute(Plugin plugin, Runnable run) {
        start(sync, plugin, run, 0, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return start(sync, plugin, task, delayTicks * 50, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return start(sync, plugin, task, initialDelayTicks * 50, Math.max(1L, periodTicks) * 50);
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return start(async, plugin, task, 0, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return start(async, plugin, task, unit.toMillis(delay), 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return start(async, plugin, task, unit.toMillis(initialDelay), Math.max(1L, unit.toMillis(period)));
    }

    // Bukkit's form: ticks, and a period of 0 for one run.
    private BukkitTask start(ScheduledExecutorService executor, Plugin plugin, Runnable run, long delay, long period) {
        // Ticks become a fixed 50 ms of wall-clock time, so unlike a real server a slow or lagging
        // tick never delays these tasks.
        Task task = start(executor, plugin, t -> run.run(), delay * 50, period * 50);
        // The real BukkitTask also reports getOwner and isSync; this one gives only the id and the
        // cancel state.
        return new BukkitTask() {
            public int getTaskId() {
                return task.id;
            }

            public boolean isCancelled() {
                return task.cancelled;
            }

            public void cancel() {
                task.cancel();
            }
        };
    }

    // Milliseconds, and a period of 0 for one run.
    private Task start(ScheduledExecutorService executor, Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        // No check that the plug-in is enabled here, where Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in schedules a task.
        Task task = new Task(plugin, ids.incrementAndGet(), body);
        delay = Math.max(0L, delay);
        task.future = period > 0
                ? executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS)
                : executor.schedule(task, delay, TimeUnit.MILLISECONDS);
        return task;
    }

    private static final class Task implements ScheduledTask, Runnable {

        private final Plugin plugin;
        private final int id;
        private final Consumer<ScheduledTask> body;
        private volatile Future<?> future;
        private volatile boolean cancelled;

        Task(Plugin plugin, int id, Consumer<ScheduledTask> body) {
            this.plugin = plugin;
            this.id = id;
            this.body = body;
        }

        // An exception is logged; a repeating task still runs again.
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.accept(this);
            } catch (Throwable ex) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " threw an exception", ex);
            }
        }

        public Plugin getOwningPlugin() {
            return plugin;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public CancelledState cancel() {
            if (cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
