package dev.selvevel.data;

import java.util.Collection;
import java.util.Map;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A save the map reads chunks from.
 */
public interface ChunkSave {
    /** The level this save belongs to. */
    Level level();

    /** Whether the save is open for reading. */
    boolean isOpen();

    /**
     * Scans the save for the chunks it holds.
     */
    Map<Long, int[]> scan();

    /**
     * One chunk's tag summary, or null.
     */
    ChunkTags.@Nullable Summary summary(int chunkX, int chunkZ);

    /**
     * The top of one chunk.
     */
    int top(int chunkX, int chunkZ);

    /**
     * Reads one chunk, or null.
     */
    @Nullable SavedChunk read(int chunkX, int chunkZ);

    /** Now, in whole seconds from the UNIX epoch. */
    default int now() {
        // Narrowed to int seconds, so values compared with it must be seconds too.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /** No-op by default. */
    default void refresh() {}

    /** Whether this save prefetches; false by default. */
    default boolean prefetches() {
        return false;
    }

    /** Asks the save to prefetch these chunks. No-op by default. */
    default void prefetch(Collection<Long> chunks, boolean urgent) {}

    void forgetTops(long chunk);

    /** Forgets everything read. */
    void clear();

    /** Stops reading. */
    void close();

    boolean serverBehind();

    /** An exception without a stack trace or suppressed exceptions. */
    final class Late extends RuntimeException {
        public Late(String detail) {
            // Suppression is off and the stack trace isn't writable, so creating and throwing it
            // skips filling in a trace.
            super(detail, null, false, false);
        }
    }
}
