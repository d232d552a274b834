// Stand-in for the host class net.minecraft.world.level.chunk.PalettedContainer.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;

/**
 * A cube of values (16^3 block states or 4^3 biomes) stored as palette ids in packed longs.
 * Entries are indexed y, then z, then x: index = (y * size + z) * size + x.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final Strategy strategy;
    private volatile Data<T> data;

    /** The storage and the palette its ids refer to. */
    record Data<T>(BitStorage storage, Palette<T> palette) {
    }

    public PalettedContainer(T value, Strategy strategy) {
        this.strategy = strategy;
        this.data = new Data<>(new ZeroBitStorage(strategy.entryCount()), new SingleValuePalette<>(value));
    }

    /** A container over the given palette and storage (the storage's size must match the strategy). */
    public PalettedContainer(Strategy strategy, Palette<T> palette, BitStorage storage) {
        if (storage.getSize() != strategy.entryCount()) throw new IllegalArgumentException("Storage size " + storage.getSize());
        this.strategy = strategy;
        this.data = new Data<>(storage, palette);
    }

    public Strategy strategy() {
        return strategy;
    }

    public int index(int x, int y, int z) {
        int s = strategy.sizeBits();
        return (y << s | z) << s | x;
    }

    @Override
    public T get(int x, int y, int z) {
        return get(index(x, y, z));
    }

    public T get(int index) {
        Data<T> d = data;
        return d.palette.valueFor(d.storage.get(index));
    }

    public synchronized T getAndSet(int x, int y, int z, T value) {
        return getAndSetUnchecked(x, y, z, value);
    }

    public synchronized T getAndSetUnchecked(int x, int y, int z, T value) {
        int index = index(x, y, z);
        int id = idFor(value);
        Data<T> d = data;
        return d.palette.valueFor(d.storage.getAndSet(index, id));
    }

    public synchronized void set(int x, int y, int z, T value) {
        getAndSetUnchecked(x, y, z, value);
    }

    /** The value's id in the palette, growing the palette and repacking the storage when it doesn't fit. */
    private int idFor(T value) {
        Data<T> d = data;
        int id = d.palette.idFor(value);
        int capacity = d.storage.getBits() == 0 ? 1 : 1 << d.storage.getBits();
        if (id >= 0 && id < capacity) return id;
        if (id < 0) {
            // from a single value: the new palette holds the old value at 0
            List<T> values = new ArrayList<>(d.palette.values());
            values.add(value);
            resize(new HashMapPalette<>(values));
            return values.size() - 1;
        }
        resize(d.palette);
        return id;
    }

    private void resize(Palette<T> palette) {
        Data<T> old = data;
        int bits = Math.max(strategy.minBits(), Mth.ceillog2(palette.getSize()));
        int n = strategy.entryCount();
        SimpleBitStorage storage = new SimpleBitStorage(bits, n);
        for (int i = 0; i < n; i++) storage.set(i, palette.idFor(old.palette.valueFor(old.storage.get(i))));
        data = new Data<>(storage, palette);
    }

    @Override
    public void getAll(Consumer<T> consumer) {
        Data<T> d = data;
        for (int i = 0; i < strategy.entryCount(); i++) consumer.accept(d.palette.valueFor(d.storage.get(i)));
    }

    @Override
    public boolean maybeHas(Predicate<T> predicate) {
        return data.palette.maybeHas(predicate);
    }

    /** Counts how many entries hold each palette value. */
    public void count(CountConsumer<T> consumer) {
        Data<T> d = data;
        int[] counts = new int[d.palette.getSize()];
        for (int i = 0; i < strategy.entryCount(); i++) counts[d.storage.get(i)]++;
        for (int id = 0; id < counts.length; id++) if (counts[id] > 0) consumer.accept(d.palette.valueFor(id), counts[id]);
    }

    public Palette<T> palette() {
        return data.palette;
    }

    public BitStorage storage() {
        return data.storage;
    }

    @Override
    public PalettedContainer<T> copy() {
        Data<T> d = data;
        return new PalettedContainer<>(strategy, d.palette.copy(), d.storage.copy());
    }

    /** An empty container of the same kind, filled with this one's first palette value. */
    @Override
    public PalettedContainer<T> recreate() {
        return new PalettedContainer<>(data.palette.valueFor(0), strategy);
    }

    public void acquire() {
    }

    public void release() {
    }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }

    /** The cube's edge (as a power of two) and the fewest bits a many-valued palette uses. */
    public record Strategy(int sizeBits, int minBits) {
        public static final Strategy SECTION_STATES = new Strategy(4, 4);
        public static final Strategy SECTION_BIOMES = new Strategy(2, 1);

        public int entryCount() {
            return 1 << sizeBits * 3;
        }
    }
}
