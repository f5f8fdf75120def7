// Stand-in for squaremap's Marker.
package xyz.jpenilla.squaremap.api.marker;

import xyz.jpenilla.squaremap.api.Point;

public abstract class Marker {
    private MarkerOptions markerOptions = MarkerOptions.builder().build();

    public final MarkerOptions markerOptions() { return markerOptions; }
    public final Marker markerOptions(MarkerOptions.Builder builder) { markerOptions = builder.build(); return this; }
    /**
     * The radius is ignored here, while squaremap's Circle keeps it.
     */
    public static Circle circle(Point center, double radius) { return new Circle(center); }
}
