// Stand-in for the host class net.minecraft.world.level.chunk.DataLayer.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

/**
 * One light level (0-15) for each of a section's 4096 blocks, two to a byte: index (y * 16 + z) * 16 + x,
 * even indices in the low nibble. Until written it may hold no array and read as one value everywhere.
 */
public class DataLayer {
    public static final int SIZE = 2048;
    private byte @Nullable [] data;
    private final int defaultValue;

    public DataLayer() {
        this(0);
    }

    public DataLayer(int defaultValue) {
        this.defaultValue = defaultValue & 15;
    }

    public DataLayer(byte[] data) {
        if (data.length != SIZE) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
        this.defaultValue = 0;
    }

    private static int index(int x, int y, int z) {
        return y << 8 | z << 4 | x;
    }

    public int get(int x, int y, int z) {
        return get(index(x, y, z));
    }

    private int get(int index) {
        if (data == null) return defaultValue;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int index = index(x, y, z);
        byte[] bytes = getData();
        int shift = (index & 1) << 2;
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public void fill(int value) {
        Arrays.fill(getData(), (byte) ((value & 15) * 0x11));
    }

    /** The packed bytes, made on first ask from the default value. */
    public byte[] getData() {
        if (data == null) {
            data = new byte[SIZE];
            if (defaultValue != 0) Arrays.fill(data, (byte) (defaultValue * 0x11));
        }
        return data;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer(defaultValue) : new DataLayer(data.clone());
    }

    public boolean isEmpty() {
        return data == null && defaultValue == 0;
    }

    public boolean isDefinitelyHomogenous() {
        return data == null;
    }
}
