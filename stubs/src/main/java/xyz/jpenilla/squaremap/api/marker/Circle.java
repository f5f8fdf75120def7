// Stand-in for squaremap's Circle marker.
package xyz.jpenilla.squaremap.api.marker;

import xyz.jpenilla.squaremap.api.Point;

public final class Circle extends Marker {
    /**
     * No radius is stored, unlike squaremap's Circle.
     */
    private final Point center;

    Circle(Point center) { this.center = center; }
    public Point center() { return center; }
}
