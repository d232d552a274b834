// Stand-in for the host class net.minecraft.util.SimpleBitStorage.
package net.minecraft.util;

import java.util.function.IntConsumer;

import org.jspecify.annotations.Nullable;

/**
 * Values of a fixed bit width packed from the low end of each long; a value never spans two longs,
 * so each long holds 64 / bits values and any spare high bits stay zero.
 */
public class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, (long[]) null);
    }

    public SimpleBitStorage(int bits, int size, int[] values) {
        this(bits, size);
        for (int i = 0; i < size; i++) set(i, values[i]);
    }

    public SimpleBitStorage(int bits, int size, long @Nullable [] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("Bits out of range: " + bits);
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        int needed = (size + valuesPerLong - 1) / valuesPerLong;
        if (data != null) {
            if (data.length != needed) throw new InitializationException("Invalid length given for storage, got: " + data.length + " but expected: " + needed);
            this.data = data;
        } else {
            this.data = new long[needed];
        }
    }

    @Override
    public int getAndSet(int index, int value) {
        int cell = index / valuesPerLong;
        int shift = (index - cell * valuesPerLong) * bits;
        long word = data[cell];
        int old = (int) (word >> shift & mask);
        // The value is only masked here, so one wider than bits is silently cut; the game's
        // SimpleBitStorage throws for an index outside 0..size-1 or a value outside 0..mask.
        data[cell] = word & ~(mask << shift) | ((long) value & mask) << shift;
        return old;
    }

    @Override
    public void set(int index, int value) {
        getAndSet(index, value);
    }

    @Override
    public int get(int index) {
        // The index isn't range-checked here, so past size it reads spare slots or overruns the
        // array; the game's class throws for any index outside 0..size-1.
        int cell = index / valuesPerLong;
        int shift = (index - cell * valuesPerLong) * bits;
        return (int) (data[cell] >> shift & mask);
    }

    @Override
    public long[] getRaw() {
        return data;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getBits() {
        return bits;
    }

    @Override
    public void getAll(IntConsumer consumer) {
        for (int i = 0; i < size; i++) consumer.accept(get(i));
    }

    @Override
    public void unpack(int[] out) {
        int index = 0;
        for (long word : data) {
            for (int j = 0; j < valuesPerLong && index < size; j++, index++) {
                out[index] = (int) (word & mask);
                word >>= bits;
            }
        }
    }

    @Override
    public BitStorage copy() {
        return new SimpleBitStorage(bits, size, data.clone());
    }

    public static class InitializationException extends RuntimeException {
        InitializationException(String message) {
            super(message);
        }
    }
}
