/*
 * Shows SynoNia's points as markers in one dynmap marker set. update deletes any set with the
 * fixed id, creates it again without persistence and adds one default-icon marker per point. lost
 * reports when dynmap no longer returns that same set object, such as after a dynmap reload.
 */
package dev.synonia.map;

import java.util.List;

import org.bukkit.Bukkit;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerIcon;
import org.dynmap.markers.MarkerSet;

/** A non-persistent dynmap marker set; a dynmap reload drops it. */
public class DynmapLayer implements MapLayer {

    private static final String SET = "synonia";
    /**
     * Looked up and cast once, when the layer is constructed. The dynmap plugin object itself
     * serves as the API.
     */
    private final DynmapAPI api = (DynmapAPI) Bukkit.getPluginManager().getPlugin("dynmap");
    private MarkerSet set;

    @Override
    public String name() {
        return "dynmap";
    }

    @Override
    public boolean lost() {
        MarkerAPI markers = api.getMarkerAPI();
        // Lost when no set was created, when the marker API is unavailable, or when the id now
        // maps to another set object.
        return set == null || markers == null || markers.getMarkerSet(SET) != set;
    }

    @Override
    public void update(List<MapPoint> points, String layerName) {
        close();
        MarkerAPI markers = api.getMarkerAPI();
        // The marker API can be null, and then no set is made and lost keeps returning true.
        if (markers == null) {
            return;
        }
        // A set left over from before a reload of SynoNia is replaced too.
        MarkerSet old = markers.getMarkerSet(SET);
        if (old != null) {
            old.deleteMarkerSet();
        }
        // The null argument passes no icon set, and false keeps the set out of dynmap's saved
        // markers.
        set = markers.createMarkerSet(SET, layerName, null, false);
        MarkerIcon icon = markers.getMarkerIcon("default");
        for (MapPoint point : points) {
            // The final false makes each marker non-persistent as well. The point's id is used as
            // the marker id.
            set.createMarker(point.id(), point.label(), point.world(), point.x(), point.y(), point.z(), icon, false);
        }
    }

    @Override
    public void close() {
        // Deleting a set that is already gone is skipped by the null check, and clearing the field
        // makes lost report true.
        if (set != null) {
            set.deleteMarkerSet();
            set = null;
        }
    }
}
