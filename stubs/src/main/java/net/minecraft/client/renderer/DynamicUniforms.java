// Stand-in for the host class net.minecraft.client.renderer.DynamicUniforms.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;

/** Per-draw transforms, each written into its own slice of a frame's uniform storage. */
public class DynamicUniforms {
    private static final int TRANSFORM_SIZE = 64;
    private static final int PER_BLOCK = 256;
    private GpuBuffer block;
    private int used;

    public GpuBufferSlice writeTransform(Matrix4fc modelView) {
        if (block == null || used == PER_BLOCK) {
            block = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms", 136, (long) PER_BLOCK * TRANSFORM_SIZE);
            used = 0;
        }
        ByteBuffer bytes = ByteBuffer.allocateDirect(TRANSFORM_SIZE).order(ByteOrder.nativeOrder()); // joml writes through direct addresses
        modelView.get(bytes);
        GpuBufferSlice slice = block.slice((long) used++ * TRANSFORM_SIZE, TRANSFORM_SIZE);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(slice, bytes);
        return slice;
    }

    /** Starts a new frame's storage. */
    public void reset() {
        block = null;
        used = 0;
    }
}
