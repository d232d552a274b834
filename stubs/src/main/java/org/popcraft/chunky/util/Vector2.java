// Stand-in for Chunky's org.popcraft.chunky.util.Vector2: a point or a size on the ground.
package org.popcraft.chunky.util;

public final class Vector2 {
    private final double x;
    private final double z;

    public Vector2(double x, double z) {
        this.x = x;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }
}
