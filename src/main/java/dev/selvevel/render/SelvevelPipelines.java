package dev.selvevel.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.selvevel.Selvevel;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * The map's render pipelines, registered when the class is loaded.
 *
 * <p>{@link #init} exists to force the class to load so that the pipelines are registered.
 */
public final class SelvevelPipelines {
    /** The fog shader over map quads, blended. */
    public static final RenderPipeline FOG = mapPipeline(
        "fog", BindGroupLayouts.SAMPLER0_SAMPLER1_SAMPLER2
    );

    /** The same fog shader under its own location, unblended. */
    public static final RenderPipeline FOG_LAYER = mapPipeline(
        "fog", "fog_layer", BindGroupLayouts.SAMPLER0_SAMPLER1_SAMPLER2, false
    );

    /* A plain map tile. */
    public static final RenderPipeline TILE = mapPipeline("tile", BindGroupLayouts.SAMPLER0);

    /** A map tile drawn with a second sampler by the night tile shader. */
    public static final RenderPipeline TILE_NIGHT = mapPipeline(
        "tile_night", BindGroupLayouts.SAMPLER0_SAMPLER1
    );

    /** A blended map pipeline whose location is its fragment shader's name. */
    private static RenderPipeline mapPipeline(String name, BindGroupLayout samplers) {
        // The location is the fragment shader's name.
        return mapPipeline(name, name, samplers, true);
    }

    /**
     * A map pipeline: the fog vertex shader, the named fragment shader, the given samplers,
     * translucent blending or none.
     */
    private static RenderPipeline mapPipeline(
        String name, String location, BindGroupLayout samplers, boolean blended
    ) {
        // Every pipeline shares the fog vertex shader and POSITION_TEX_COLOR quads. The location
        // is prefixed with "pipeline/", so two pipelines on one shader, like fog and fog_layer,
        // need distinct location names.
        return register(RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Selvevel.id("pipeline/" + location))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withVertexShader(Selvevel.id("core/fog"))
            .withFragmentShader(Selvevel.id("core/" + name))
            .withBindGroupLayout(samplers)
            .withColorTargetState(blended
                ? new ColorTargetState(BlendFunction.TRANSLUCENT)
                : ColorTargetState.DEFAULT)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .build());
    }

    private SelvevelPipelines() {
    }

    /** Registers a pipeline with the game's renderer. */
    private static RenderPipeline register(RenderPipeline pipeline) {
        return RenderPipelines.register(pipeline);
    }

    /**
     * Calling this again does nothing more: the class initialiser runs only once.
     */
    public static void init() {
        /* Nothing: loading the class registers the pipelines. */
    }
}
