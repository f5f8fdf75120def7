// Stand-in for BlueMap's Marker.
package de.bluecolored.bluemap.api.markers;

import com.flowpowered.math.vector.Vector3d;

public abstract class Marker {
    /**
     * Final here, while BlueMap's Marker has setLabel and setPosition to change them.
     */
    private final String label;
    private final Vector3d position;

    Marker(String label, Vector3d position) { this.label = label; this.position = position; }
    public String getLabel() { return label; }
    public Vector3d getPosition() { return position; }
}
