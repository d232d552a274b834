// Stand-in for the host class net.minecraft.core.IdMapper.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Numbers values in the order they are added; looks up both ways. */
public class IdMapper<T> implements Iterable<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void add(T value) {
        // A repeat keeps its first id here; the game's mapper gives it the next id.
        if (!ids.containsKey(value)) {
            ids.put(value, values.size());
            values.add(value);
        }
    }

    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public @Nullable T byId(int id) {
        return id >= 0 && id < values.size() ? values.get(id) : null;
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }
}
