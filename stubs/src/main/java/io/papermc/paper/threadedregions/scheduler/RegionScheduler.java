// Stand-in of Paper's RegionScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Only the Location form of run is here; Paper also has chunk-coordinate, delayed and repeating
 * variants.
 */
public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
}
