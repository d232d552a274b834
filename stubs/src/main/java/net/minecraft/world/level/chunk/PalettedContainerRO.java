// Stand-in for the host class net.minecraft.world.level.chunk.PalettedContainerRO.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** The read side of a paletted container. */
public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    boolean maybeHas(Predicate<T> predicate);

    PalettedContainer<T> copy();

    PalettedContainer<T> recreate();
}
