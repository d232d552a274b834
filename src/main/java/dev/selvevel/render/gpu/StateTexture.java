/*
 * Owns one square RGBA8 GPU texture and its view, filled from the CPU in square blocks of packed
 * pixels and bound into texture setups for one, two or three textures. Each setup pairs the view
 * with a sampler picked by sampling mode from the render system's sampler cache, so different
 * calls can draw the same texture crisp, smooth or repeating. close releases the view first and
 * then the texture.
 */
package dev.selvevel.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.gui.render.TextureSetup;

import org.lwjgl.system.MemoryUtil;

/**
 * A CPU-written RGBA8 map texture, uploaded through the device's command encoder and bound
 * through texture setups with the sampler chosen per draw.
 */
final class StateTexture implements MapTexture {
    private final GpuTexture texture;
    private final GpuTextureView view;

    StateTexture(final String label, final int size, final int levels) {
        this(label, size, levels, false);
    }

    StateTexture(final String label, final int size, final int levels, final boolean target) {
        final GpuDevice device = RenderSystem.getDevice();
        // COPY_DST | TEXTURE_BINDING (| RENDER_ATTACHMENT)
        final int usage = 1 | 4 | (target ? 8 : 0);
        // The texture is size by size with one layer and levels mip levels, and write addresses
        // those levels by number.
        this.texture = device.createTexture(label, usage, GpuFormat.RGBA8_UNORM, size, size, 1, levels);
        this.view = device.createTextureView(this.texture);
    }

    @Override
    public void write(final int level, final int x, final int y, final int edge, final int[] abgr) {
        // The buffer is off-heap and little-endian, so an int 0xAABBGGRR from abgr lands as the
        // bytes RR, GG, BB, AA, which is the RGBA8 order. abgr needs at least edge times edge
        // values or the put throws.
        final ByteBuffer bytes = MemoryUtil.memAlloc(edge * edge * 4).order(ByteOrder.LITTLE_ENDIAN);
        try {
            bytes.asIntBuffer().put(abgr, 0, edge * edge);
            // A new command encoder uploads the edge-by-edge square with its corner at x, y into
            // the given level. The buffer is freed in finally even when the upload throws.
            RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(this.texture, bytes, level, 0, x, y, edge, edge);
        } finally {
            MemoryUtil.memFree(bytes);
        }
    }

    TextureSetup single(final Sampling sampling) {
        return TextureSetup.singleTexture(this.view, sampler(sampling));
    }

    static TextureSetup pair(final StateTexture first, final Sampling firstSampling,
            final StateTexture second, final Sampling secondSampling) {
        return TextureSetup.doubleTexture(first.view, sampler(firstSampling), second.view, sampler(secondSampling));
    }

    static TextureSetup triple(final StateTexture first, final Sampling firstSampling,
            final StateTexture second, final Sampling secondSampling,
            final StateTexture third, final Sampling thirdSampling) {
        return new TextureSetup(
            first.view, second.view, third.view,
            sampler(firstSampling), sampler(secondSampling), sampler(thirdSampling));
    }

    GpuTextureView view() {
        return this.view;
    }

    static GpuSampler samplerFor(final Sampling sampling) {
        return sampler(sampling);
    }

    private static GpuSampler sampler(final Sampling sampling) {
        return switch (sampling) {
            // Tile samplings clamp both axes; the first filter is always linear and the second is
            // nearest only for crisp samplings.
            case TILE_SMOOTH, TILE_AREA, TILE_CRISP -> RenderSystem.getSamplerCache().getSampler(
                    AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR,
                    sampling.crisp() ? FilterMode.NEAREST : FilterMode.LINEAR, true);
            case CLAMP_LINEAR -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
            case CLAMP_CRISP -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            case REPEAT_LINEAR -> RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR);
        };
    }

    @Override
    public void close() {
        this.view.close();
        this.texture.close();
    }
}
