// Stand-in server: a world that is flat (stone, grass at y 63, air above) or empty, with settable blocks.
package standin.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

final class StandInWorld implements World {
    private final String name;
    private final boolean flat;
    private final Map<List<Integer>, Material> changed = new ConcurrentHashMap<>();
    private volatile Location spawn = new Location(this, 0, 64, 0);

    StandInWorld(String name, boolean flat) {
        this.name = name;
        this.flat = flat;
    }

    @Override public String getName() { return name; }
    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override
    public boolean setSpawnLocation(Location location) {
        if (location.getWorld() != this) {
            return false;
        }
        spawn = location.clone();
        return true;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new Spot(x, y, z); }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }

    @Override
    public Chunk getChunkAt(Location location) { return new Area(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    private final class Spot implements Block {
        private final List<Integer> key;

        Spot(int x, int y, int z) { key = List.of(x, y, z); }

        @Override
        public Material getType() {
            int y = key.get(1);
            Material ground = !flat || y > 63 || y < -64 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : Material.STONE;
            return changed.getOrDefault(key, ground);
        }

        /**
         * This only records the material; in Bukkit, setType also applies physics updates to
         * neighbouring blocks, which never happens here.
         */
        @Override public void setType(Material type) { changed.put(key, type); }
    }

    private record Area(int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
    }
}
