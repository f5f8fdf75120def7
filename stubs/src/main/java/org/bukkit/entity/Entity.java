// Stand-in of Bukkit's Entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    boolean teleport(Location location);

    /** Paper: teleports once the destination chunk is loaded; stand-in chunks are always loaded. */
    default CompletableFuture<Boolean> teleportAsync(Location location) {
        return CompletableFuture.completedFuture(teleport(location));
    }

    EntityScheduler getScheduler();
    boolean isDead();
}
