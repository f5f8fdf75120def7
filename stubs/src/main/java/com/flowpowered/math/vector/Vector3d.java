// Stand-in for flow-math's Vector3d, as BlueMap's API uses it.
package com.flowpowered.math.vector;

public class Vector3d {
    private final double x, y, z;

    public Vector3d(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
