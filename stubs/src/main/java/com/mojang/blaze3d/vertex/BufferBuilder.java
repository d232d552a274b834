// Stand-in for the host class com.mojang.blaze3d.vertex.BufferBuilder.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

/** Packs vertices into a ByteBufferBuilder in the attribute order of its format; unknown attributes are zero. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;
    private boolean open;
    private final float[] position = new float[3];
    private final float[] uv = new float[2];
    private final float[] normal = new float[3];
    private int color = -1;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        flush();
        position[0] = x;
        position[1] = y;
        position[2] = z;
        open = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        color = argb;
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        uv[0] = u;
        uv[1] = v;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        normal[0] = x;
        normal[1] = y;
        normal[2] = z;
        return this;
    }

    private void flush() {
        if (!open) {
            return;
        }
        // Minecraft's BufferBuilder throws when a vertex lacks an element its format needs; this
        // stub writes what it holds: the last UV and normal, and color -1 unless set.
        ByteBuffer out = bytes.reserve(format.getVertexSize());
        for (VertexFormat.Attribute attribute : format.attributes()) {
            switch (attribute.name()) {
                case "Position" -> out.putFloat(position[0]).putFloat(position[1]).putFloat(position[2]);
                case "UV0" -> out.putFloat(uv[0]).putFloat(uv[1]);
                case "Color" -> out.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
                case "Normal" -> out.putFloat(normal[0]).putFloat(normal[1]).putFloat(normal[2]);
                // UV1 and UV2 land here, so overlay and light are always written as zeros, unlike
                // Minecraft, which stores them.
                default -> out.put(new byte[attribute.format().pixelSize()]);
            }
        }
        vertices++;
        open = false;
        color = -1;
    }

    public MeshData buildOrThrow() {
        flush();
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        MeshData mesh = new MeshData(format, topology, vertices, bytes.take());
        vertices = 0;
        return mesh;
    }
}
