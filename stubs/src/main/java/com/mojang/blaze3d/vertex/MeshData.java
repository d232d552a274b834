// Stand-in for the host class com.mojang.blaze3d.vertex.MeshData.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.nio.ByteBuffer;

/** The vertices a builder made, packed in its format. */
public record MeshData(VertexFormat format, PrimitiveTopology topology, int vertexCount, ByteBuffer vertexBuffer)
        implements AutoCloseable {
    @Override
    public void close() {
    }
}
