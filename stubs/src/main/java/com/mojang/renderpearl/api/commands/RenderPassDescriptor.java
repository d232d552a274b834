// Stand-in for the host class com.mojang.renderpearl.api.commands.RenderPassDescriptor.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/** The targets of a render pass: colour attachments each with an optional clear, and an optional depth target. */
public record RenderPassDescriptor(Supplier<String> label, List<ColorAttachment> colorAttachments,
        @Nullable GpuTextureView depthAttachment, OptionalDouble depthClear) {

    public static Builder builder(Supplier<String> label) {
        return new Builder(label);
    }

    public record ColorAttachment(GpuTextureView view, Optional<Vector4fc> clear) {
    }

    public static final class Builder {
        private final Supplier<String> label;
        private final List<ColorAttachment> colors = new ArrayList<>();
        private @Nullable GpuTextureView depth;
        private OptionalDouble depthClear = OptionalDouble.empty();

        Builder(Supplier<String> label) {
            this.label = label;
        }

        public Builder withColorAttachment(GpuTextureView view, Optional<Vector4fc> clear) {
            colors.add(new ColorAttachment(view, clear));
            return this;
        }

        public Builder withDepthAttachment(@Nullable GpuTextureView view, OptionalDouble clear) {
            this.depth = view;
            this.depthClear = clear;
            return this;
        }

        public RenderPassDescriptor build() {
            return new RenderPassDescriptor(label, List.copyOf(colors), depth, depthClear);
        }
    }
}
