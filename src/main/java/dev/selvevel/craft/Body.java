package dev.selvevel.craft;

import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.CraftBlocks;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * One moving block structure, the thing that makes a Craft: cells, a rigid
 * pose, and a version that stays put while nothing changed.
 */
public interface Body {
    /** The most cells a craft may have. */
    int MAX_CELLS = 4194304;

    /**
     * Keys the craft in Crafts and in the saved file; a body that comes back under the same id
     * takes over its parked copy.
     */
    UUID id();

    /**
     * A counter of the body's look; while it stays the same, the expensive
     * read() can be skipped.
     */
    default long version() {
        // A body that keeps this default is read only when first seen, when back from parked, or
        // on the periodic cadence.
        return 0L;
    }

    /** The body's cells and where they sit, read now; null while the read can't be done. */
    @Nullable
    Blocks read(BlockLooks looks);

    /**
     * The body's pose at {@code scale} (its true size when 1) for the read's
     * {@code min}, written into {@code out}. False while there is no pose to read.
     */
    boolean pose(int[] min, float scale, double[] out);

    /** A read of the cells and where they started, its min in the body's cells. */
    record Blocks(CraftBlocks blocks, int[] min) {
    }
}
