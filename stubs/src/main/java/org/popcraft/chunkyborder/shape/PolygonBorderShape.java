// Stand-in for Chunky Border's org.popcraft.chunkyborder.shape.PolygonBorderShape: a border given by its corners.
package org.popcraft.chunkyborder.shape;

public final class PolygonBorderShape implements BorderShape {
    private final double[] pointsX;
    private final double[] pointsZ;

    public PolygonBorderShape(double[] pointsX, double[] pointsZ) {
        this.pointsX = pointsX;
        this.pointsZ = pointsZ;
    }

    public double[] getPointsX() {
        return pointsX;
    }

    public double[] getPointsZ() {
        return pointsZ;
    }
}
