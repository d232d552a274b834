/*
 * Owns one square RGBA OpenGL texture with a mip chain, allocated in the constructor with levels -
 * 1 as its highest mip level. write copies an int array into native memory and uploads a square
 * region of one level. bind applies filtering and wrapping from a Sampling and registers the
 * texture on a shader slot. framebuffer lazily attaches level 0 to a framebuffer, and close frees
 * both.
 */
package dev.selvevel.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

final class GlIdTexture implements LegacyTexture {
    private static final int TEXTURE_2D = 3553;               // GL_TEXTURE_2D
    private final int id;
    /**
     * -1 means no framebuffer has been made yet; framebuffer() and close() test the sign.
     */
    private int framebuffer = -1;

    GlIdTexture(int size, int levels) {
        this.id = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(NativeImage.InternalGlFormat.RGBA, id, levels - 1, size, size);
    }

    /** Uploads {@code pixels} to the mip level, edge x edge texels at {@code (x, y)}. */
    @Override
    public void write(int level, int x, int y, int edge, int[] pixels) {
        // Four bytes per texel; little-endian order puts each int's low byte first, which the
        // GL_RGBA upload reads as red.
        ByteBuffer buffer = MemoryUtil.memAlloc(edge * edge * 4).order(ByteOrder.LITTLE_ENDIAN);
        try {
            buffer.asIntBuffer().put(pixels, 0, edge * edge);
            GlStateManager._bindTexture(id);
            // Unpack state is reset so the tightly packed buffer is read from its start, whatever
            // earlier code left set.
            GlStateManager._pixelStore(3314, 0);              // GL_UNPACK_ROW_LENGTH
            GlStateManager._pixelStore(3316, 0);              // GL_UNPACK_SKIP_PIXELS
            GlStateManager._pixelStore(3315, 0);              // GL_UNPACK_SKIP_ROWS
            GlStateManager._pixelStore(3317, 4);              // GL_UNPACK_ALIGNMENT
            GlStateManager._texSubImage2D(TEXTURE_2D, level, x, y, edge, edge,
                    6408, 5121, MemoryUtil.memAddress(buffer)); // GL_RGBA, GL_UNSIGNED_BYTE
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    @Override
    public void bind(int slot, Sampling sampling) {
        GlStateManager._bindTexture(id);
        // These are texture state, so each bind overwrites whatever sampling the previous bind
        // applied.
        GlStateManager._texParameter(TEXTURE_2D, 10241, sampling.mipmapped() ? 9987 : 9729);
        GlStateManager._texParameter(TEXTURE_2D, 10240, sampling.crisp() ? 9728 : 9729);
        int wrap = sampling.repeats() ? 10497 : 33071;
        GlStateManager._texParameter(TEXTURE_2D, 10242, wrap);
        GlStateManager._texParameter(TEXTURE_2D, 10243, wrap);
        RenderSystem.setShaderTexture(slot, id);
    }

    /** A framebuffer with this texture as its color attachment, created on first use. */
    int framebuffer() {
        if (framebuffer < 0) {
            framebuffer = GlStateManager.glGenFramebuffers();
            // The framebuffer is bound only on this first call; later calls just return the id.
            GlStateManager._glBindFramebuffer(36160, framebuffer);                      // GL_FRAMEBUFFER
            GlStateManager._glFramebufferTexture2D(36160, 36064, TEXTURE_2D, id, 0);    // GL_COLOR_ATTACHMENT0
        }
        return framebuffer;
    }

    @Override
    public void close() {
        if (framebuffer >= 0) GlStateManager._glDeleteFramebuffers(framebuffer);
        TextureUtil.releaseTextureId(id);
    }
}
