// Stand-in for the host class net.minecraft.client.renderer.RenderPipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** The game's pipelines, and every pipeline registered with it, in order. */
public final class RenderPipelines {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder()
            .withBindGroupLayout(BindGroupLayouts.GLOBALS).buildSnippet();

    public static final RenderPipeline GUI = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexShader(Identifier.withDefaultNamespace("core/gui"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/gui"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build());

    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build());

    public static final RenderPipeline ENTITY_CUTOUT = register(RenderPipeline.builder(GLOBALS_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexShader(Identifier.withDefaultNamespace("core/entity"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
            .withShaderDefine("ALPHA_CUTOUT")
            .withVertexBinding(0, DefaultVertexFormat.NEW_ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build());

    private RenderPipelines() {
    }

    public static synchronized RenderPipeline register(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
        return pipeline;
    }

    /**
     * Holds only the three pipelines defined here and any added through register, while the game's
     * own list holds its much larger set of built-in pipelines.
     */
    public static synchronized List<RenderPipeline> getStaticPipelines() {
        return List.copyOf(REGISTERED);
    }
}
