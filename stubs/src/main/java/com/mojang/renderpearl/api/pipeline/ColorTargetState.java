// Stand-in for the host class com.mojang.renderpearl.api.pipeline.ColorTargetState.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.Optional;

/** One colour target: its blending, its format and a write mask (0x1 red, 0x2 green, 0x4 blue, 0x8 alpha). */
public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0xF);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), GpuFormat.RGBA8_UNORM, 0xF);
    }
}
