// Stand-in for the host class net.minecraft.client.gui.render.TextureSetup.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/** Up to three textures a GUI element samples, each with its sampler. */
public record TextureSetup(@Nullable GpuTextureView texure0, @Nullable GpuTextureView texure1,
        @Nullable GpuTextureView texure2, @Nullable GpuSampler sampler0, @Nullable GpuSampler sampler1,
        @Nullable GpuSampler sampler2) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null, null, null, null, null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }

    public static TextureSetup singleTexture(GpuTextureView view, GpuSampler sampler) {
        return new TextureSetup(view, null, null, sampler, null, null);
    }

    public static TextureSetup doubleTexture(GpuTextureView view0, GpuSampler sampler0, GpuTextureView view1,
            GpuSampler sampler1) {
        return new TextureSetup(view0, view1, null, sampler0, sampler1, null);
    }
}
