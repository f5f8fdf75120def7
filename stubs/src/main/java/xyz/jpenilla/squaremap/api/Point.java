// Stand-in for squaremap's Point (x and z).
package xyz.jpenilla.squaremap.api;

public final class Point {
    private final double x, z;

    private Point(double x, double z) { this.x = x; this.z = z; }
    public static Point of(double x, double z) { return new Point(x, z); }
    public double x() { return x; }
    public double z() { return z; }
}
