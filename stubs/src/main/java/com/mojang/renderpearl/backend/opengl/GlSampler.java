// Stand-in for the host class com.mojang.renderpearl.backend.opengl.GlSampler.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.OptionalDouble;

/** A sampler of the GL backend; the stand-in device makes none, so no GL object exists behind it. */
public class GlSampler extends GpuSampler {
    private final int id;

    public GlSampler(int id, AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
            int maxAnisotropy, OptionalDouble maxLod) {
        super(addressU, addressV, minFilter, magFilter, maxAnisotropy, maxLod);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
