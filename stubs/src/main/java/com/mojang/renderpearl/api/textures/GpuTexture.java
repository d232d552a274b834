// Stand-in for the host class com.mojang.renderpearl.api.textures.GpuTexture.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;

/** A texture that keeps its label, usage, format, size and the bytes of each mip level written into it. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private final int depthOrLayers;
    private final byte[][] levels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.levels = new byte[mipLevels][];
        for (int i = 0; i < mipLevels; i++) {
            levels[i] = new byte[getWidth(i) * getHeight(i) * depthOrLayers * format.pixelSize()];
        }
    }

    public String getLabel() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    public int getDepthOrLayers() {
        return depthOrLayers;
    }

    public int getMipLevels() {
        return levels.length;
    }

    /** The bytes of one mip level, row by row; writes through the command encoder land here. */
    public byte[] level(int mipLevel) {
        return levels[mipLevel];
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
        return "GpuTexture[" + label + ", " + format + " " + width + "x" + height + ", " + levels.length + " levels]";
    }
}
