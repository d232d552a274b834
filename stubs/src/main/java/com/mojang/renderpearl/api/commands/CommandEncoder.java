// Stand-in for the host class com.mojang.renderpearl.api.commands.CommandEncoder.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/** Carries writes straight into the device's buffers and textures; copies with a callback run it at the frame's end. */
public class CommandEncoder {
    private final GpuDevice device;

    public CommandEncoder(GpuDevice device) {
        this.device = device;
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        RenderPass pass = new RenderPass(descriptor);
        device.recordPass(pass);
        return pass;
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clear) {
        return createRenderPass(label, color, clear, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clear,
            @Nullable GpuTextureView depth, OptionalDouble depthClear) {
        return createRenderPass(RenderPassDescriptor.builder(label).withColorAttachment(color, clear)
                .withDepthAttachment(depth, depthClear).build());
    }

    /** Copies the remaining bytes of data into the slice, leaving data's position as it was. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException("Writing " + data.remaining() + " bytes into a slice of " + slice.length());
        }
        data.duplicate().get(slice.buffer().data(), (int) slice.offset(), data.remaining());
    }

    /** Writes a width x height block of tightly packed texels at (x, y) of one mip level and layer. */
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int x, int y,
            int width, int height) {
        int texel = texture.getFormat().pixelSize();
        int levelWidth = texture.getWidth(mipLevel);
        int levelHeight = texture.getHeight(mipLevel);
        if (x < 0 || y < 0 || x + width > levelWidth || y + height > levelHeight) {
            throw new IllegalArgumentException("Region outside " + texture);
        }
        byte[] level = texture.level(mipLevel);
        int layerStart = depthOrLayer * levelWidth * levelHeight * texel;
        ByteBuffer source = data.duplicate();
        for (int row = 0; row < height; row++) {
            source.get(level, layerStart + ((y + row) * levelWidth + x) * texel, width * texel);
        }
    }

    /** Copies one mip level into the buffer at offset; the callback runs when the device finishes the frame. */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable callback, int mipLevel) {
        byte[] level = texture.level(mipLevel);
        int length = (int) Math.min(level.length, buffer.size() - offset);
        System.arraycopy(level, 0, buffer.data(), (int) offset, length);
        device.whenDone(callback);
    }

    public void writeTimestamp(GpuQueryPool pool, int index) {
        pool.set(index, System.nanoTime());
    }
}
