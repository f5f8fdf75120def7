// Stand-in for BlueMap's BlueMapMap.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;

public interface BlueMapMap {
    Map<String, MarkerSet> getMarkerSets();
}
