// Stand-in for the host class net.minecraft.util.ZeroBitStorage.
package net.minecraft.util;

import java.util.Arrays;
import java.util.function.IntConsumer;

/** Storage for values that are all zero: no bits, no longs. */
public class ZeroBitStorage implements BitStorage {
    private static final long[] RAW = new long[0];
    private final int size;

    public ZeroBitStorage(int size) {
        this.size = size;
    }

    @Override
    public int getAndSet(int index, int value) {
        // The index isn't checked here, unlike the game's class, which also rejects any index
        // outside 0..size-1.
        if (value != 0) throw new IllegalArgumentException("Zero-bit storage holds only 0");
        return 0;
    }

    @Override
    public void set(int index, int value) {
        getAndSet(index, value);
    }

    @Override
    public int get(int index) {
        return 0;
    }

    @Override
    public long[] getRaw() {
        return RAW;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getBits() {
        return 0;
    }

    @Override
    public void getAll(IntConsumer consumer) {
        for (int i = 0; i < size; i++) consumer.accept(0);
    }

    @Override
    public void unpack(int[] out) {
        Arrays.fill(out, 0, size, 0);
    }

    @Override
    public BitStorage copy() {
        return this;
    }
}
