// Stand-in BlueMap plug-in: one map per world; each (re)load registers a fresh API instance with empty maps.
package standin.plugins;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.World;

public class BlueMapStandIn extends MapStandIn {
    private Api api;

    @Override public void onEnable() { super.onEnable(); reload(); }

    @Override public void onDisable() { api = Api.swap(api, null); }

    @Override void reload() { api = Api.swap(api, new Api()); }

    @Override
    void lines(List<String> lines) {
        api.maps.forEach((world, map) -> map.sets.forEach((id, set) -> {
            if (set.getMarkers().isEmpty()) lines.add(line(world, id, set.getLabel(), null, null));
            set.getMarkers().forEach((key, m) -> lines.add(line(world, id, set.getLabel(), key, m.getLabel(),
                    m.getPosition().getX(), m.getPosition().getY(), m.getPosition().getZ())));
        }));
    }

    static final class Api extends BlueMapAPI {
        final Map<String, WorldMap> maps = new ConcurrentHashMap<>();

        static Api swap(Api old, Api next) {
            unregisterInstance(old);
            if (next != null) registerInstance(next);
            return next;
        }

        @Override
        public Optional<BlueMapWorld> getWorld(Object world) {
            String name = world instanceof World w ? w.getName() : String.valueOf(world);
            return Bukkit.getWorld(name) == null ? Optional.empty() : Optional.of(maps.computeIfAbsent(name, n -> new WorldMap()));
        }
    }

    /** A world with its single map. */
    static final class WorldMap implements BlueMapWorld, BlueMapMap {
        final Map<String, MarkerSet> sets = new ConcurrentHashMap<>();

        @Override public Collection<BlueMapMap> getMaps() { return List.of(this); }

        @Override public Map<String, MarkerSet> getMarkerSets() { return sets; }
    }
}
