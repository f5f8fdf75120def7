// Stand-in of Paper's ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
    CancelledState cancel();
    boolean isCancelled();

    /**
     * Paper's enum also has NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY and RUNNING.
     */
    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, ALREADY_EXECUTED
    }
}
