// Stand-in for Sable's sub-level container (the other mod): a level's sub-levels and its plot space.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Plot space starts at chunk {@link #FIRST_PLOT} on both axes; each plot is 2^{@link #LOG_PLOT_SIZE} chunks wide,
 * plot n running east from the first.
 */
public final class SubLevelContainer {
    public static final int FIRST_PLOT = 4096;
    public static final int LOG_PLOT_SIZE = 6;
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();

    private final List<SubLevel> subLevels = new CopyOnWriteArrayList<>();

    public static synchronized SubLevelContainer of(Level level) {
        return CONTAINERS.computeIfAbsent(level, _ -> new SubLevelContainer());
    }

    /** The client level's container, or null while it has none. */
    public static synchronized @Nullable SubLevelContainer getContainer(ClientLevel level) {
        return CONTAINERS.get(level);
    }

    public boolean inBounds(int chunkX, int chunkZ) {
        return chunkX >= FIRST_PLOT && chunkZ >= FIRST_PLOT && chunkZ < FIRST_PLOT + (1 << LOG_PLOT_SIZE);
    }

    public List<SubLevel> getAllSubLevels() {
        return subLevels;
    }

    public int getLogPlotSize() {
        return LOG_PLOT_SIZE;
    }
}
