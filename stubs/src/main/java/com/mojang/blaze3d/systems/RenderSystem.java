// Stand-in for the host class com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * The one device and the shared GPU helpers. The host may set the device with initRenderer; otherwise a plain
 * stand-in device is made on first use.
 */
public final class RenderSystem {
    private static @Nullable GpuDevice device;
    private static @Nullable SamplerCache samplerCache;
    private static @Nullable DynamicUniforms dynamicUniforms;
    private static @Nullable GpuBuffer globalSettings;
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    private static final Matrix4f PROJECTION = new Matrix4f();
    /** Where render types draw while set, instead of the game's own target. */
    public static @Nullable GpuTextureView outputColorTextureOverride;
    public static @Nullable GpuTextureView outputDepthTextureOverride;

    private RenderSystem() {
    }

    public static synchronized void initRenderer(GpuDevice gpuDevice) {
        device = gpuDevice;
        samplerCache = new SamplerCache(gpuDevice);
        dynamicUniforms = new DynamicUniforms();
        globalSettings = gpuDevice.createBuffer(() -> "Global settings", 136, 64);
        SEQUENTIAL.clear();
    }

    public static synchronized GpuDevice getDevice() {
        // Minecraft's getDevice throws when no device has been set; this stub builds a default one
        // instead, so the getters below work without any setup.
        if (device == null) {
            initRenderer(new GpuDevice());
        }
        return device;
    }

    public static SamplerCache getSamplerCache() {
        getDevice();
        return samplerCache;
    }

    public static DynamicUniforms getDynamicUniforms() {
        getDevice();
        return dynamicUniforms;
    }

    public static @Nullable GpuBuffer getGlobalSettingsUniform() {
        getDevice();
        return globalSettings;
    }

    public static @Nullable RenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return getDevice().precompilePipeline(pipeline);
    }

    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) {
        return getDevice().precompilePipeline(pipeline);
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    public static void setProjectionMatrix(Matrix4f projection) {
        PROJECTION.set(projection);
    }

    public static Matrix4f getProjectionMatrix() {
        return new Matrix4f(PROJECTION);
    }

    /** Ends a frame: the device runs the readback callbacks queued during it. */
    public static void flipFrame() {
        // Minecraft's flipFrame also takes the window, polls its events and swaps its buffers;
        // this stub does neither, and before a device exists it does nothing.
        if (device != null) {
            device.finishFrame();
            dynamicUniforms.reset();
        }
    }

    /** An index buffer counting up for the topology's primitives (quads as two triangles), grown when asked for more. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private @Nullable GpuBuffer buffer;
        private int indexCount;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public IndexType type() {
            return indexCount > 0xFFFF ? IndexType.INT : IndexType.SHORT;
        }

        public GpuBuffer getBuffer(int needed) {
            if (buffer == null || needed > indexCount) {
                indexCount = Math.max(needed, indexCount * 2);
                IndexType type = type();
                ByteBuffer bytes = ByteBuffer.allocate(indexCount * type.bytes).order(ByteOrder.nativeOrder());
                for (int i = 0; i < indexCount; i++) {
                    int index = topology == PrimitiveTopology.QUADS ? i / 6 * 4 + new int[] {0, 1, 2, 2, 3, 0}[i % 6] : i;
                    if (type == IndexType.INT) {
                        bytes.putInt(index);
                    } else {
                        bytes.putShort((short) index);
                    }
                }
                bytes.flip();
                if (buffer != null) {
                    buffer.close();
                }
                buffer = getDevice().createBuffer(() -> "Auto storage index buffer for " + topology, 64, bytes);
            }
            return buffer;
        }
    }
}
