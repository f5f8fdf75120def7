/*
 * Places SynoNia's points as BlueMap POI markers. update first removes what it placed before, then
 * adds one MarkerSet under a fixed key to every BlueMap map of each point's loaded world. It
 * remembers the API instance and each set it added, and lost compares both with what BlueMap holds
 * now, so a reload can be detected and update called again.
 */
package dev.synonia.map;

import com.flowpowered.math.vector.Vector3d;
import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** Markers in every BlueMap map of the points' worlds. A BlueMap reload replaces its API instance. */
public class BlueMapLayer implements MapLayer {

    private static final String SET = "synonia";
    /**
     * Each map mapped to the set this layer put into it. Used by close to remove them and by lost
     * to check them.
     */
    private final Map<BlueMapMap, MarkerSet> placed = new HashMap<>();
    /**
     * The API instance seen at the last update. It is null if BlueMap was not loaded then.
     */
    private BlueMapAPI api;

    @Override
    public String name() {
        return "BlueMap";
    }

    @Override
    public boolean lost() {
        // Compared by identity. A new API instance, or a different set under the key, means
        // BlueMap dropped the markers. If BlueMap was absent at update and is still absent, null
        // equals null and the layer is not lost.
        return BlueMapAPI.getInstance().orElse(null) != api
                || placed.entrySet().stream().anyMatch(e -> e.getKey().getMarkerSets().get(SET) != e.getValue());
    }

    @Override
    public void update(List<MapPoint> points, String layerName) {
        // Clears the old sets first, so points that were removed disappear.
        close();
        api = BlueMapAPI.getInstance().orElse(null);
        if (api == null) {
            return;
        }
        for (MapPoint point : points) {
            World world = Bukkit.getWorld(point.world());
            if (world == null) {
                continue;
            }
            // A world BlueMap does not know yields no maps and is skipped quietly.
            for (BlueMapMap map : api.getWorld(world).map(BlueMapWorld::getMaps).orElse(List.of())) {
                // One set per map is created the first time it is needed and then shared by every
                // point on that map. A second point with the same id replaces the first marker.
                placed.computeIfAbsent(map, m -> {
                    MarkerSet set = new MarkerSet(layerName);
                    m.getMarkerSets().put(SET, set);
                    return set;
                }).getMarkers().put(point.id(),
                        new POIMarker(point.label(), new Vector3d(point.x(), point.y(), point.z())));
            }
        }
    }

    @Override
    public void close() {
        // The two-argument remove only takes out the entry if the key still holds this layer's
        // set. A set someone else stored under the key stays.
        placed.forEach((map, set) -> map.getMarkerSets().remove(SET, set));
        placed.clear();
    }
}
