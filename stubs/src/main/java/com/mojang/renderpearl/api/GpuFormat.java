// Stand-in for the host class com.mojang.renderpearl.api.GpuFormat.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    R8_UNORM(1), RG8_UNORM(2), RGBA8_UNORM(4), RGBA16_SINT(8), RGBA16_FLOAT(8), R32_SINT(4), R32_UINT(4),
    RG32_SINT(8), RGBA32_SINT(16), RG32_FLOAT(8), RGB32_FLOAT(12), RGBA32_FLOAT(16), D32_FLOAT(4);

    private final int size;

    GpuFormat(int size) {
        this.size = size;
    }

    /** Bytes per texel or per vertex attribute. */
    public int pixelSize() {
        return size;
    }

    public boolean hasDepth() {
        return this == D32_FLOAT;
    }
}
