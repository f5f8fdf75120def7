// Stand-in for squaremap's BukkitAdapter; the stand-in identifies a world by its name.
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;

public final class BukkitAdapter {
    private BukkitAdapter() { }
    public static WorldIdentifier worldIdentifier(World world) { return WorldIdentifier.create("minecraft", world.getName()); }
}
