// Stand-in for the host class net.minecraft.world.level.chunk.Palette.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

/** Maps a container's small ids to values. */
public interface Palette<T> {
    /** The id of the value, or -1 when this palette can't hold it (the container then grows the palette). */
    int idFor(T value);

    T valueFor(int id);

    int getSize();

    boolean maybeHas(Predicate<T> predicate);

    List<T> values();

    Palette<T> copy();
}
