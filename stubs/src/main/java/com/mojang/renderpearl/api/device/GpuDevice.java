// Stand-in for the host class com.mojang.renderpearl.api.device.GpuDevice.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A device that makes plain in-memory textures, buffers and samplers, keeps the last render passes opened
 * on it, and runs readback callbacks when the host finishes a frame. No GL call is made.
 */
public class GpuDevice {
    private static final int KEPT_PASSES = 64;

    private final DeviceInfo info;
    private final Deque<RenderPass> passes = new ArrayDeque<>();
    private final List<Runnable> pending = new ArrayList<>();
    private final Set<RenderPipeline> compiled = new LinkedHashSet<>();

    public GpuDevice() {
        this(new DeviceInfo("Stand-in device", "none", "none", "records only", 1.0));
    }

    public GpuDevice(DeviceInfo info) {
        this.info = info;
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder(this);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(label, usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label, usage, data.remaining());
        data.duplicate().get(buffer.data());
        return buffer;
    }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        return new GpuTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture, 0, texture.getMipLevels());
    }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        return new GpuTextureView(texture, baseMipLevel, mipLevels);
    }

    public GpuSampler createSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
            int maxAnisotropy, OptionalDouble maxLod) {
        return new GpuSampler(addressU, addressV, minFilter, magFilter, maxAnisotropy, maxLod);
    }

    public GpuQueryPool createTimestampQueryPool(int size) {
        return new GpuQueryPool(size);
    }

    /** Pipelines are taken as compiled the first time they are asked for. */
    public RenderPipeline precompilePipeline(RenderPipeline pipeline) {
        compiled.add(pipeline);
        return pipeline;
    }

    public Set<RenderPipeline> compiledPipelines() {
        return compiled;
    }

    public void recordPass(RenderPass pass) {
        passes.addLast(pass);
        if (passes.size() > KEPT_PASSES) {
            passes.removeFirst();
        }
    }

    /** The last render passes opened, oldest first. */
    public List<RenderPass> recentPasses() {
        return List.copyOf(passes);
    }

    public void whenDone(Runnable callback) {
        pending.add(callback);
    }

    /** Runs the callbacks of the copies queued so far, as the end of a GPU frame would. */
    public void finishFrame() {
        List<Runnable> now = new ArrayList<>(pending);
        pending.clear();
        now.forEach(Runnable::run);
    }
}
