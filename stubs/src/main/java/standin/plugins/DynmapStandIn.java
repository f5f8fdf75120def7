// Stand-in dynmap plug-in: marker sets in memory; a reload starts a fresh marker API without them.
package standin.plugins;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

public class DynmapStandIn extends MapStandIn implements DynmapAPI {
    private static final MarkerIcon DEFAULT_ICON = new MarkerIcon() { };
    private volatile Markers markers = new Markers();

    @Override public MarkerAPI getMarkerAPI() { return isEnabled() ? markers : null; }

    @Override void reload() { markers = new Markers(); }

    @Override
    void lines(List<String> lines) {
        markers.sets.values().forEach(set -> {
            if (set.points.isEmpty()) lines.add(line("-", set.id, set.label, null, null));
            set.points.values().forEach(p -> lines.add(line(p.world(), set.id, set.label, p.id(), p.label(), p.x(), p.y(), p.z())));
        });
    }

    static final class Markers implements MarkerAPI {
        final Map<String, Layer> sets = new ConcurrentHashMap<>();

        @Override public MarkerSet getMarkerSet(String id) { return sets.get(id); }

        @Override
        public MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> icons, boolean persistent) {
            Layer set = new Layer(this, id, label);
            return sets.putIfAbsent(id, set) == null ? set : null;
        }

        @Override public MarkerIcon getMarkerIcon(String id) { return "default".equals(id) ? DEFAULT_ICON : null; }
    }

    record Layer(Markers owner, String id, String label, Map<String, Point> points) implements MarkerSet {
        Layer(Markers owner, String id, String label) { this(owner, id, label, new ConcurrentHashMap<>()); }

        @Override
        public Marker createMarker(String id, String label, String world, double x, double y, double z, MarkerIcon icon, boolean persistent) {
            Point point = new Point(id, label, world, x, y, z);
            return points.putIfAbsent(id, point) == null ? point : null;
        }

        @Override public void deleteMarkerSet() { owner.sets.remove(id, this); }
    }

    record Point(String id, String label, String world, double x, double y, double z) implements Marker { }
}
