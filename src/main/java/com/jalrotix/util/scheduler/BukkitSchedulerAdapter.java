/*
 * Implements SchedulerAdapter on the standard Bukkit scheduler for servers without region
 * schedulers. Delays and periods stay in ticks; sync work runs on the server thread and async work
 * off it. Every call returns the BukkitTask's cancel method as the TaskHandle.
 */
package com.jalrotix.util.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

final class BukkitSchedulerAdapter implements SchedulerAdapter {

    private final JavaPlugin plugin;

    BukkitSchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public TaskHandle runSync(Runnable task) {
        return Bukkit.getScheduler().runTask(plugin, task)::cancel;
    }

    @Override
    public TaskHandle runSyncDelayed(Runnable task, long delayTicks) {
        return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)::cancel;
    }

    @Override
    public TaskHandle runSyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    @Override
    public TaskHandle runAsync(Runnable task) {
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task)::cancel;
    }

    @Override
    public TaskHandle runAsyncDelayed(Runnable task, long delayTicks) {
        return Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks)::cancel;
    }

    @Override
    public TaskHandle runAsyncRepeating(Runnable task, long delayTicks, long periodTicks) {
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)::cancel;
    }
}
