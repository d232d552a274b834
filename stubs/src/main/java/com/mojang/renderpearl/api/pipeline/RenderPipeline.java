// Stand-in for the host class com.mojang.renderpearl.api.pipeline.RenderPipeline.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

/** A pipeline's settings as its builder recorded them; nothing is compiled. */
public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
        List<String> shaderDefines, List<BindGroupLayout> bindGroupLayouts, Map<Integer, VertexFormat> vertexBindings,
        Map<Integer, ColorTargetState> colorTargets, Optional<DepthStencilState> depthStencilState,
        PrimitiveTopology primitiveTopology, boolean cull) {

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            snippet.applyTo(builder);
        }
        return builder;
    }

    /** A shared part of several pipelines: the bind group layouts it adds. */
    public record Snippet(List<BindGroupLayout> bindGroupLayouts) {
        void applyTo(Builder builder) {
            bindGroupLayouts.forEach(builder::withBindGroupLayout);
        }
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> defines = new ArrayList<>();
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> bindings = new TreeMap<>();
        private final Map<Integer, ColorTargetState> targets = new TreeMap<>();
        private Optional<DepthStencilState> depth = Optional.empty();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            defines.add(define);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            layouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            bindings.put(slot, format);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return withColorTargetState(0, state);
        }

        public Builder withColorTargetState(int slot, ColorTargetState state) {
            targets.put(slot, state);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depth = Optional.of(state);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(List.copyOf(layouts));
        }

        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("A pipeline needs a location");
            }
            return new RenderPipeline(location, vertexShader, fragmentShader, List.copyOf(defines), List.copyOf(layouts),
                    Collections.unmodifiableSortedMap(new TreeMap<>(bindings)),
                    Collections.unmodifiableSortedMap(new TreeMap<>(targets)), depth, topology, cull);
        }
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }
}
