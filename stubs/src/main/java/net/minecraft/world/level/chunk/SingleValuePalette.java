// Stand-in for the host class net.minecraft.world.level.chunk.SingleValuePalette.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

/** A palette of one value, used when every entry of a container is the same. */
public class SingleValuePalette<T> implements Palette<T> {
    private final T value;

    public SingleValuePalette(T value) {
        this.value = value;
    }

    @Override
    public int idFor(T v) {
        return v == value ? 0 : -1;
    }

    @Override
    public T valueFor(int id) {
        if (id != 0) throw new IllegalArgumentException("Missing palette entry for id " + id);
        return value;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        return predicate.test(value);
    }

    @Override
    public List<T> values() {
        return List.of(value);
    }

    @Override
    public Palette<T> copy() {
        return this;
    }
}
