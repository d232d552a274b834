// Stand-in for the host class com.mojang.blaze3d.vertex.ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A byte store that vertices are written into; it grows unless made exactly sized. */
public final class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer bytes;
    private final boolean fixed;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this(capacity, false);
    }

    private ByteBufferBuilder(int capacity, boolean fixed) {
        this.bytes = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
        this.fixed = fixed;
    }

    public static ByteBufferBuilder exactlySized(int capacity) {
        return new ByteBufferBuilder(capacity, true);
    }

    /** Room for count more bytes at the end, which is returned positioned to write. */
    ByteBuffer reserve(int count) {
        if (closed) {
            throw new IllegalStateException("ByteBufferBuilder is closed");
        }
        if (bytes.remaining() < count) {
            if (fixed) {
                throw new IllegalStateException("Exactly sized buffer of " + bytes.capacity() + " bytes overflows");
            }
            ByteBuffer grown = ByteBuffer.allocate(Math.max(bytes.capacity() * 2, bytes.position() + count))
                    .order(ByteOrder.nativeOrder());
            grown.put(bytes.flip());
            bytes = grown;
        }
        return bytes;
    }

    /** The bytes written so far, as a read-only view, and starts over. */
    ByteBuffer take() {
        ByteBuffer out = ByteBuffer.allocate(bytes.position()).order(ByteOrder.nativeOrder());
        out.put(bytes.duplicate().flip()).flip();
        bytes.clear();
        return out;
    }

    @Override
    public void close() {
        closed = true;
    }
}
