package dev.selvevel.bake;

import dev.selvevel.data.ChunkSnapshot;

import org.jspecify.annotations.Nullable;

/**
 * Where the baker's chunk and column reads come from.
 */
public interface ChunkSource {
    /** The {@link #roof()} value for no roof. */
    int NO_ROOF = Integer.MIN_VALUE;

    /** The chunk at the given chunk coordinates, or null when there is none. */
    @Nullable ChunkSnapshot chunk(int chunkX, int chunkZ);

    /** The chunk's {@link ChunkSnapshot#topBelow}, or {@link Integer#MIN_VALUE} without a chunk. */
    default int topBelow(int chunkX, int chunkZ, int ceiling) {
        var chunk = chunk(chunkX, chunkZ);
        // A missing chunk gives the same value as NO_ROOF, which lies below every real height.
        return chunk == null ? Integer.MIN_VALUE : chunk.topBelow(ceiling);
    }

    int minY();

    int maxY();

    int topY();

    /** The roof height; {@link #NO_ROOF} by default. */
    default int roof() {
        // This is the same value as NO_ROOF.
        return Integer.MIN_VALUE;
    }

    /** Whether caves are cut at depth; false by default. */
    default boolean depthCaves() {
        return false;
    }

    boolean isSeen(int x, int y, int z);
}
