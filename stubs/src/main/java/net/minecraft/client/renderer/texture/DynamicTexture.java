// Stand-in for the host class net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.nio.ByteBuffer;

/** A texture made from an image in memory; upload copies the image's pixels into the GPU texture as RGBA. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(String label, NativeImage pixels) {
        this.pixels = pixels;
        GpuDevice device = RenderSystem.getDevice();
        texture = device.createTexture(label, 5, GpuFormat.RGBA8_UNORM, pixels.getWidth(), pixels.getHeight(), 1, 1);
        textureView = device.createTextureView(texture);
        sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        this.pixels.close();
        this.pixels = pixels;
    }

    public void upload() {
        int w = pixels.getWidth();
        int h = pixels.getHeight();
        ByteBuffer bytes = ByteBuffer.allocate(w * h * 4);
        for (int argb : pixels.getPixels()) {
            bytes.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
        }
        bytes.flip();
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(getTexture(), bytes, 0, 0, 0, 0, w, h);
    }

    @Override
    public void close() {
        pixels.close();
        super.close();
    }
}
