// Stand-in for the host class net.minecraft.world.level.chunk.HashMapPalette.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A list of values numbered in the order they were first stored; adds values as asked. */
public class HashMapPalette<T> implements Palette<T> {
    private final List<T> values = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public HashMapPalette(List<T> values) {
        for (T v : values) idFor(v);
    }

    @Override
    public int idFor(T value) {
        Integer id = ids.get(value);
        // There is no bit limit here, and the container repacks its storage when ids outgrow it,
        // while the host's palette has a fixed bit width and calls its resize handler when it is
        // full.
        if (id == null) {
            id = values.size();
            values.add(value);
            ids.put(value, id);
        }
        return id;
    }

    @Override
    public T valueFor(int id) {
        // The host throws its own missing-palette-entry exception here instead.
        if (id < 0 || id >= values.size()) throw new IllegalArgumentException("Missing palette entry for id " + id);
        return values.get(id);
    }

    @Override
    public int getSize() {
        return values.size();
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        for (T v : values) if (predicate.test(v)) return true;
        return false;
    }

    @Override
    public List<T> values() {
        return List.copyOf(values);
    }

    @Override
    public Palette<T> copy() {
        return new HashMapPalette<>(values);
    }
}
