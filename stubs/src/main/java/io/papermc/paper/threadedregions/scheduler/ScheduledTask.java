/* Stand-in for the Paper server API: a region or async task. */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY
    }

    Plugin getOwningPlugin();

    CancelledState cancel();

    boolean isCancelled();
}
