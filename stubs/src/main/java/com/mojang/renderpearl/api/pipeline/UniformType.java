// Stand-in for the host class com.mojang.renderpearl.api.pipeline.UniformType.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, TEXEL_BUFFER, COMBINED_IMAGE_SAMPLER
}
