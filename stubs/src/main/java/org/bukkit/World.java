// Stand-in of Bukkit's World.
package org.bukkit;

import java.util.concurrent.CompletableFuture;
import org.bukkit.block.Block;

public interface World {
    String getName();
    Location getSpawnLocation();
    boolean setSpawnLocation(Location location);
    Block getBlockAt(int x, int y, int z);
    int getMinHeight();
    int getMaxHeight();
    Chunk getChunkAt(Location location);

    /** Paper: loads the chunk off the main thread; chunks of the stand-in are always loaded. */
    default CompletableFuture<Chunk> getChunkAtAsync(Location location) {
        return CompletableFuture.completedFuture(getChunkAt(location));
    }
}
