// Stand-in for the host class com.mojang.renderpearl.api.buffers.GpuBufferSlice.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {

    /** A view on the slice's bytes; writes through it reach the buffer. */
    public MappedView map(boolean read, boolean write) {
        if (buffer.isClosed()) {
            throw new IllegalStateException("Buffer " + buffer.getLabel() + " is closed");
        }
        ByteBuffer view = ByteBuffer.wrap(buffer.data(), (int) offset, (int) length).slice().order(ByteOrder.nativeOrder());
        return new MappedView(write ? view : view.asReadOnlyBuffer());
    }

    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
