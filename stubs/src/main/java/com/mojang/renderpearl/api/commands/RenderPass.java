// Stand-in for the host class com.mojang.renderpearl.api.commands.RenderPass.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Records what it is asked to bind and draw; nothing is rasterized. */
public class RenderPass implements AutoCloseable {
    private final RenderPassDescriptor descriptor;
    private @Nullable RenderPipeline pipeline;
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private final Map<Integer, GpuBufferSlice> vertexBuffers = new LinkedHashMap<>();
    private @Nullable GpuBuffer indexBuffer;
    private @Nullable IndexType indexType;
    private final List<Draw> draws = new ArrayList<>();
    private boolean closed;

    /** One draw call with the state bound when it was made. */
    public record Draw(RenderPipeline pipeline, boolean indexed, int count, int instances, int first, int baseVertex,
            int firstInstance, Map<String, Object> uniforms, Map<Integer, GpuBufferSlice> vertexBuffers) {
    }

    /** A sampled texture bound by name. */
    public record Sampled(GpuTextureView view, GpuSampler sampler) {
    }

    public RenderPass(RenderPassDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public RenderPassDescriptor descriptor() {
        return descriptor;
    }

    public String label() {
        return descriptor.label().get();
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer.slice());
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {
        uniforms.put(name, new Sampled(view, sampler));
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
        vertexBuffers.put(slot, slice);
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        record(false, vertexCount, instanceCount, firstVertex, 0, firstInstance);
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (indexBuffer == null) {
            throw new IllegalStateException("drawIndexed without an index buffer in " + label());
        }
        record(true, indexCount, instanceCount, firstIndex, baseVertex, firstInstance);
    }

    private void record(boolean indexed, int count, int instances, int first, int baseVertex, int firstInstance) {
        if (closed) {
            throw new IllegalStateException("Render pass " + label() + " is closed");
        }
        if (pipeline == null) {
            throw new IllegalStateException("Draw without a pipeline in " + label());
        }
        draws.add(new Draw(pipeline, indexed, count, instances, first, baseVertex, firstInstance,
                Map.copyOf(uniforms), Map.copyOf(vertexBuffers)));
    }

    public @Nullable IndexType indexType() {
        return indexType;
    }

    public List<Draw> draws() {
        return draws;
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
        StringBuilder out = new StringBuilder("pass " + label() + " into "
                + descriptor.colorAttachments().stream().map(color -> color.view().texture().getLabel()).toList() + ": " + draws.size() + " draws");
        for (Draw draw : draws) {
            out.append("\n  ").append(draw.pipeline().location()).append(draw.indexed() ? " indexed " : " ")
                    .append(draw.count()).append(" x ").append(draw.instances());
            draw.uniforms().values().forEach(bound -> {
                if (bound instanceof Sampled sampled) out.append(' ').append(sampled.view().texture().getLabel());
            });
        }
        return out.toString();
    }
}
