// Stand-in for dynmap's MarkerAPI.
package org.dynmap.markers;

import java.util.Set;

public interface MarkerAPI {
    MarkerSet getMarkerSet(String id);
    MarkerSet createMarkerSet(String id, String lbl, Set<MarkerIcon> iconlimit, boolean persistent);
    MarkerIcon getMarkerIcon(String id);
}
