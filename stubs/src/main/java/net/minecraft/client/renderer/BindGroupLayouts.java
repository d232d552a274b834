// Stand-in for the host class net.minecraft.client.renderer.BindGroupLayouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

/** The game's shared bind group layouts. */
public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = uniform("Globals");
    public static final BindGroupLayout PROJECTION = uniform("Projection");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = uniform("DynamicTransforms");
    public static final BindGroupLayout SAMPLER0 = samplers("Sampler0");
    public static final BindGroupLayout SAMPLER0_SAMPLER1 = samplers("Sampler0", "Sampler1");
    public static final BindGroupLayout SAMPLER0_SAMPLER1_SAMPLER2 = samplers("Sampler0", "Sampler1", "Sampler2");

    private BindGroupLayouts() {
    }

    private static BindGroupLayout uniform(String name) {
        return BindGroupLayout.builder().withUniform(name, UniformType.UNIFORM_BUFFER).build();
    }

    private static BindGroupLayout samplers(String... names) {
        BindGroupLayout.Builder builder = BindGroupLayout.builder();
        for (String name : names) {
            builder.withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER);
        }
        return builder.build();
    }
}
