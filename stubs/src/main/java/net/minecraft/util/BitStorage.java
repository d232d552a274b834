// Stand-in for the host class net.minecraft.util.BitStorage.
package net.minecraft.util;

import java.util.function.IntConsumer;

/** A fixed number of small unsigned values packed into longs. */
public interface BitStorage {
    int getAndSet(int index, int value);

    void set(int index, int value);

    int get(int index);

    long[] getRaw();

    int getSize();

    int getBits();

    void getAll(IntConsumer consumer);

    void unpack(int[] out);

    BitStorage copy();
}
