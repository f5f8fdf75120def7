// Stand-in for dynmap's MarkerSet.
package org.dynmap.markers;

public interface MarkerSet {
    Marker createMarker(String id, String label, String world, double x, double y, double z, MarkerIcon icon, boolean is_persistent);
    void deleteMarkerSet();
}
