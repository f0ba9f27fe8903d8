/*
 * Common scheduling interface whose methods return a TaskHandle for cancelling the job; detect
 * picks the implementation for a plugin.
 */
package com.jalrotix.util.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface SchedulerAdapter {

    TaskHandle runSync(Runnable task);

    TaskHandle runSyncDelayed(Runnable task, long delayTicks);

    TaskHandle runSyncRepeating(Runnable task, long delayTicks, long periodTicks);

    TaskHandle runAsync(Runnable task);

    TaskHandle runAsyncDelayed(Runnable task, long delayTicks);

    TaskHandle runAsyncRepeating(Runnable task, long delayTicks, long periodTicks);

    static SchedulerAdapter detect(JavaPlugin plugin) {
        // Prefers the region-aware adapter whenever its scheduler APIs are present, and otherwise
        // falls back to BukkitSchedulerAdapter.
        if (FoliaSchedulerAdapter.isSupported()) {
            plugin.getLogger().info("Detected Folia - enabling region-aware scheduler support.");
            return new FoliaSchedulerAdapter(plugin);
        }
        plugin.getLogger().info("Using standard Bukkit scheduler.");
        return new BukkitSchedulerAdapter(plugin);
    }
}
