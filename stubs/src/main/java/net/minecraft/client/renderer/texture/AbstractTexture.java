// Stand-in for the host class net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/** A texture the texture manager holds: its GPU texture, a view on it and the sampler it is drawn with. */
public abstract class AbstractTexture implements AutoCloseable {
    protected @Nullable GpuTexture texture;
    protected @Nullable GpuTextureView textureView;
    protected @Nullable GpuSampler sampler;

    public GpuTexture getTexture() {
        if (texture == null) {
            throw new IllegalStateException("Texture does not exist, can't get it before something initializes it");
        }
        return texture;
    }

    public GpuTextureView getTextureView() {
        if (textureView == null) {
            throw new IllegalStateException("Texture view does not exist, can't get it before something initializes it");
        }
        return textureView;
    }

    public GpuSampler getSampler() {
        if (sampler == null) {
            throw new IllegalStateException("Sampler does not exist, can't get it before something initializes it");
        }
        return sampler;
    }

    @Override
    public void close() {
        if (textureView != null) {
            textureView.close();
            textureView = null;
        }
        if (texture != null) {
            texture.close();
            texture = null;
        }
    }
}
