// Stand-in for the host class com.mojang.renderpearl.api.vertex.VertexFormat.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

/** Named attributes packed back to back; the step rate is 0 per vertex, 1 per instance. */
public record VertexFormat(int stepRate, List<Attribute> attributes) {

    public static Builder builder(int stepRate) {
        return new Builder(stepRate);
    }

    public int getVertexSize() {
        int size = 0;
        for (Attribute attribute : attributes) {
            size += attribute.format().pixelSize();
        }
        return size;
    }

    public record Attribute(String name, GpuFormat format) {
    }

    public static final class Builder {
        private final int stepRate;
        private final List<Attribute> attributes = new ArrayList<>();

        Builder(int stepRate) {
            this.stepRate = stepRate;
        }

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.add(new Attribute(name, format));
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(stepRate, List.copyOf(attributes));
        }
    }
}
