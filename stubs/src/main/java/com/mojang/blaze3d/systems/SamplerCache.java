// Stand-in for the host class com.mojang.blaze3d.systems.SamplerCache.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;

/** One shared sampler per combination of settings, made on the device when first asked for. */
public final class SamplerCache {
    private record Key(AddressMode u, AddressMode v, FilterMode min, FilterMode mag, boolean mipmaps) {
    }

    private final GpuDevice device;
    private final Map<Key, GpuSampler> samplers = new HashMap<>();

    public SamplerCache(GpuDevice device) {
        this.device = device;
    }

    public GpuSampler getSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
            boolean mipmaps) {
        return samplers.computeIfAbsent(new Key(addressU, addressV, minFilter, magFilter, mipmaps),
                k -> device.createSampler(k.u(), k.v(), k.min(), k.mag(), 1,
                        k.mipmaps() ? OptionalDouble.empty() : OptionalDouble.of(0.0)));
    }

    public GpuSampler getClampToEdge(FilterMode filter) {
        return getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, filter, filter, false);
    }

    public GpuSampler getRepeat(FilterMode filter) {
        return getSampler(AddressMode.REPEAT, AddressMode.REPEAT, filter, filter, false);
    }
}
