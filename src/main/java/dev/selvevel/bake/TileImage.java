package dev.selvevel.bake;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A rendered map tile. A full image carries a mip chain ({@code mips[0]} is the tile) with a coverage
 * byte per pixel and optional {@link #info info} bytes; a partial one carries {@link #BLOCK}-sized
 * patches instead. Both may also carry a generation, the pick spots and block light.
 */
public record TileImage(TileKey key, int @Nullable [][] mips, byte @Nullable [] coverage, byte @Nullable [] info,
        List<Patch> patches, int generation, int @Nullable [] spots, byte @Nullable [] blockLight) {

    public static final int BLOCK = 32;

    public static TileImage full(TileKey key, int[][] mips, byte[] coverage) {
        // No info bytes.
        return full(key, mips, coverage, null);
    }

    public static TileImage full(TileKey key, int[][] mips, byte[] coverage, byte @Nullable [] info) {
        // A full image has no patches. Generation, spots and block light start at 0 and null.
        return new TileImage(key, mips, coverage, info, List.of(), 0, null, null);
    }

    public static TileImage partial(TileKey key, List<Patch> patches) {
        // Null mips make this image partial for isFull.
        return new TileImage(key, null, null, null, patches, 0, null, null);
    }

    /**
     * The arrays and patch list are passed on as they are, so the copy shares them with this
     * image.
     */
    public TileImage withGeneration(int generation) {
        return new TileImage(key, mips, coverage, info, patches, generation, spots, blockLight);
    }

    /** Stamps the pick spots. */
    public TileImage withSpots(int @Nullable [] spots) {
        return new TileImage(key, mips, coverage, info, patches, generation, spots, blockLight);
    }

    public TileImage withBlockLight(byte @Nullable [] blockLight) {
        return new TileImage(key, mips, coverage, info, patches, generation, spots, blockLight);
    }

    public boolean isFull() {
        // Only mips decide fullness; a partial image with no patches is still not full.
        return mips != null;
    }

    /** One block of a partial image at block offset ({@code blockX}, {@code blockY}). */
    public record Patch(int blockX, int blockY, int[][] mips, byte[] coverage, byte @Nullable [] info,
            byte @Nullable [] blockLight) {}
}
