/*
 * Implements SchedulerAdapter on the region-threaded server's global region and async schedulers.
 * Sync calls go to the global region scheduler and keep tick units. Async calls convert ticks to
 * milliseconds. Cancellable calls return the ScheduledTask's cancel method as the TaskHandle.
 */
package com.jalrotix.util.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

final class FoliaSchedulerAdapter implements SchedulerAdapter {

    private final JavaPlugin plugin;

    FoliaSchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean isSupported() {
        try {
            // The class is looked up without being initialised, and then both scheduler getters
            // are called. Any Throwable, such as a missing class or method on a plain server,
            // means the adapter is unsupported.
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler", false, FoliaSchedulerAdapter.class.getClassLoader());
            Bukkit.getGlobalRegionScheduler();
            Bukkit.getAsyncScheduler();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    @Override
    public TaskHandle runSync(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        // The immediate run keeps no handle, so the returned handle cancels nothing.
        return TaskHandle.noop();
    }

    @Override
    public TaskHandle runSyncDelayed(Runnable task, long delayTicks) {
        return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, wrap(task), delayTicks)::cancel;
    }

    @Override
    public TaskHandle runSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        // Delay and period are passed through in ticks, without clamping.
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, wrap(task), delayTicks, periodTicks)::cancel;
    }

    @Override
    public TaskHandle runAsync(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, wrap(task));
        return TaskHandle.noop();
    }

    @Override
    public TaskHandle runAsyncDelayed(Runnable task, long delayTicks) {
        // The async scheduler works in wall-clock time; one tick is 50 ms.
        long delayMillis = Math.max(0L, delayTicks) * 50L;
        return Bukkit.getAsyncScheduler().runDelayed(plugin, wrap(task), delayMillis, TimeUnit.MILLISECONDS)::cancel;
    }

    @Override
    public TaskHandle runAsyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        long delayMillis = Math.max(0L, delayTicks) * 50L;
        // The period is clamped to at least one tick, which is 50 ms. For example, a 1200-tick
        // interval becomes 60000 ms.
        long periodMillis = Math.max(1L, periodTicks) * 50L;
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, wrap(task), delayMillis, periodMillis, TimeUnit.MILLISECONDS)::cancel;
    }

    /**
     * Adapts a Runnable to the Consumer that these schedulers take, ignoring the ScheduledTask
     * argument.
     */
    private Consumer<ScheduledTask> wrap(Runnable runnable) {
        return scheduledTask -> runnable.run();
    }
}
