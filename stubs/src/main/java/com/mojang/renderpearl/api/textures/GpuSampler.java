// Stand-in for the host class com.mojang.renderpearl.api.textures.GpuSampler.
package com.mojang.renderpearl.api.textures;

import java.util.OptionalDouble;

/** A sampler that keeps the settings it was made with. */
public class GpuSampler implements AutoCloseable {
    private final AddressMode addressU;
    private final AddressMode addressV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final int maxAnisotropy;
    private final OptionalDouble maxLod;
    private boolean closed;

    public GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
            int maxAnisotropy, OptionalDouble maxLod) {
        this.addressU = addressU;
        this.addressV = addressV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxAnisotropy = maxAnisotropy;
        this.maxLod = maxLod;
    }

    public AddressMode getAddressModeU() {
        return addressU;
    }

    public AddressMode getAddressModeV() {
        return addressV;
    }

    public FilterMode getMinFilter() {
        return minFilter;
    }

    public FilterMode getMagFilter() {
        return magFilter;
    }

    public int getMaxAnisotropy() {
        return maxAnisotropy;
    }

    public OptionalDouble getMaxLod() {
        return maxLod;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "GpuSampler[" + addressU + "/" + addressV + ", " + minFilter + "/" + magFilter + ", lod " + maxLod + "]";
    }
}
