// Stand-in for BlueMap's POIMarker (a point marker with the standard icon).
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

public class POIMarker extends Marker {
    public POIMarker(String label, Vector3d position) { super(label, position); }
}
