// Looks at the blocks at and below a destination before anyone is sent there.
package dev.synonia.teleport;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class SafetyCheck {
    private SafetyCheck() {}

    /** SAFE, or why not: the lower-cased name is the message key suffix (teleport.unsafe-...). */
    public enum Result { SAFE, BLOCKED, LAVA, FALL, VOID }

    /** Must run on the thread that owns the location, with its chunk loaded. */
    public static Result check(Location location, int maxFall) {
        World world = location.getWorld();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        Material feet = type(world, x, y, z);
        if (solid(feet) || solid(type(world, x, y + 1, z))) {
            return Result.BLOCKED;
        }
        if (hot(feet)) {
            return Result.LAVA;
        }
        // The first block below that is not passable decides; water counts as ground.
        for (int below = y - 1; below >= world.getMinHeight(); below--) {
            Material ground = type(world, x, below, z);
            if (hot(ground)) {
                return Result.LAVA;
            }
            if (solid(ground) || ground == Material.WATER) {
                return y - 1 - below > maxFall ? Result.FALL : Result.SAFE;
            }
        }
        return Result.VOID;
    }

    /** Null outside the world's height, which counts as air. */
    private static Material type(World world, int x, int y, int z) {
        return y < world.getMinHeight() || y >= world.getMaxHeight() ? null : world.getBlockAt(x, y, z).getType();
    }

    private static boolean solid(Material type) {
        return type != null && type.isSolid();
    }

    private static boolean hot(Material type) {
        return type == Material.LAVA || type == Material.FIRE || type == Material.SOUL_FIRE;
    }
}
