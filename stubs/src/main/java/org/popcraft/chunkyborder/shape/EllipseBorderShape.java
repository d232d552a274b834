// Stand-in for Chunky Border's org.popcraft.chunkyborder.shape.EllipseBorderShape: a border given by centre and radii.
package org.popcraft.chunkyborder.shape;

public final class EllipseBorderShape implements BorderShape {
    private final double centerX;
    private final double centerZ;
    private final double radiusX;
    private final double radiusZ;

    public EllipseBorderShape(double centerX, double centerZ, double radiusX, double radiusZ) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.radiusX = radiusX;
        this.radiusZ = radiusZ;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getRadiusX() {
        return radiusX;
    }

    public double getRadiusZ() {
        return radiusZ;
    }
}
