// Stand-in for the host class com.mojang.renderpearl.api.commands.GpuQueryPool.
package com.mojang.renderpearl.api.commands;

import java.util.OptionalLong;

/** Timestamp slots; a slot holds a value once a timestamp was written into it. */
public class GpuQueryPool implements AutoCloseable {
    private final OptionalLong[] values;

    public GpuQueryPool(int size) {
        values = new OptionalLong[size];
        java.util.Arrays.fill(values, OptionalLong.empty());
    }

    public int size() {
        return values.length;
    }

    void set(int index, long value) {
        values[index] = OptionalLong.of(value);
    }

    public OptionalLong[] getValues(int index, int count) {
        OptionalLong[] out = new OptionalLong[count];
        System.arraycopy(values, index, out, 0, count);
        return out;
    }

    @Override
    public void close() {
    }
}
