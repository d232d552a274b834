package dev.selvevel.bake;

/**
 * A map tile, 128 blocks a side at lod 0. {@code layer} is {@link #SURFACE}
 * for the surface; any other value marks a cave tile.
 *
 * <p>Each lod step up doubles the blocks a tile covers; {@link #parent} climbs
 * one step.
 */
public record TileKey(int layer, int tileU, int tileV, int lod) {
    /**
     * Chosen so that every other int value can name a cave layer.
     */
    public static final int SURFACE = Integer.MIN_VALUE;
    public static final int MAX_LOD = 11;

    /** A tile at lod 0. */
    public TileKey(int layer, int tileU, int tileV) {
        this(layer, tileU, tileV, 0);
    }

    public boolean isCave() {
        return layer != SURFACE;
    }

    /** Blocks along a side of this tile. */
    public double units() {
        // Lod 11 gives 128 * 2048 = 262144 blocks a side.
        return 128.0 * (1 << lod);
    }

    public double minU() {
        return tileU * units();
    }

    public double minV() {
        return tileV * units();
    }

    /** The tile one lod up over this one. */
    public TileKey parent() {
        // floorDiv keeps negative tiles right: tile -1 goes to -1, not 0.
        return new TileKey(layer, Math.floorDiv(tileU, 2), Math.floorDiv(tileV, 2), lod + 1);
    }
}
