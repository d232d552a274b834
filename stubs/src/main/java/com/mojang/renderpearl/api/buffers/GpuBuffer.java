// Stand-in for the host class com.mojang.renderpearl.api.buffers.GpuBuffer.
package com.mojang.renderpearl.api.buffers;

import java.util.function.Supplier;

/** A buffer that keeps its label, usage, size and the bytes written into it. */
public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final byte[] data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label.get();
        this.usage = usage;
        this.data = new byte[Math.toIntExact(size)];
    }

    public String getLabel() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return data.length;
    }

    /** The bytes held, shared: writes through a slice land here. */
    public byte[] data() {
        return data;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, data.length);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("Slice " + offset + "+" + length + " outside buffer of " + data.length);
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuBuffer[" + label + ", " + data.length + " bytes]";
    }
}
