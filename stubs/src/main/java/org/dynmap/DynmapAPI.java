// Stand-in for dynmap's DynmapAPI (implemented by the dynmap plug-in).
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapAPI {
    MarkerAPI getMarkerAPI();
}
