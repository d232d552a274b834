// Stand-in for the host class net.minecraft.client.renderer.ProjectionMatrixBuffer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/** A uniform buffer holding the last projection matrix written into it. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final String label;
    private @Nullable GpuBuffer buffer;

    public ProjectionMatrixBuffer(String label) {
        this.label = label;
    }

    public GpuBufferSlice getBuffer(Projection projection) {
        if (buffer == null) {
            buffer = RenderSystem.getDevice().createBuffer(() -> label, 136, 64);
        }
        ByteBuffer bytes = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()); // joml writes through direct addresses
        projection.getMatrix(new Matrix4f()).get(bytes);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), bytes);
        return buffer.slice();
    }

    @Override
    public void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
    }
}
