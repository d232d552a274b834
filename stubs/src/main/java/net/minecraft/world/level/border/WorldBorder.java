// Stand-in for the host class net.minecraft.world.level.border.WorldBorder.
package net.minecraft.world.level.border;

/** A square border: centre and size, which the host may change; it holds still (no moving edges). */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    /**
     * The edges are not clamped here, while the host clamps each edge to the border's absolute
     * maximum size.
     */
    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }

    public double getMinX(float partialTick) {
        return getMinX();
    }

    public double getMaxX(float partialTick) {
        return getMaxX();
    }

    public double getMinZ(float partialTick) {
        return getMinZ();
    }

    public double getMaxZ(float partialTick) {
        return getMaxZ();
    }

    public BorderStatus getStatus() {
        return BorderStatus.STATIONARY;
    }
}
