// Stand-in for the host class com.mojang.renderpearl.api.pipeline.BlendFunction.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha) {
    /** Ordinary alpha blending, alpha kept as coverage. */
    public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
            BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
}
