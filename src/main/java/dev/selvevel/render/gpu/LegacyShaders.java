/*
 * Defines six render pipelines, five of them wrapped in named render types, plus the ready checks
 * and draw calls ImmediateCanvas builds on. Each ready check asks the device to precompile its
 * pipeline and reports whether the result is valid; every check but the fog-layer one logs its
 * first failure once through a static flag. Most draws hand a built mesh to a render type. The fog
 * layer instead opens its own render pass into a given texture and binds whatever textures are set
 * on shader slots 0 to 2, so those slots must be set before the call.
 */
package dev.selvevel.render.gpu;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.selvevel.Selvevel;

import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_10799;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_9801;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The render pipelines and render types Selvevel's map draws with.
 */
final class LegacyShaders {
  private static final Logger LOGGER = LoggerFactory.getLogger("selvevel");
  /**
   * Translucent blend with no depth test, depth write or culling, so quads draw over what is below
   * whichever way they wind.
   */
  private static final RenderPipeline TEXTURED_PIPELINE = RenderPipeline.builder(class_10799.field_56849)
      .withLocation(Selvevel.id("pipeline/textured"))
      .withVertexShader("core/position_tex_color")
      .withFragmentShader("core/position_tex_color")
      .withSampler("Sampler0")
      .withBlend(BlendFunction.TRANSLUCENT)
      .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
      .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
      .withDepthWrite(false)
      .withCull(false)
      .build();
  /**
   * Same settings as the textured pipeline but color only, with no sampler; it has no withCull
   * call, so it keeps the base's culling setting.
   */
  private static final RenderPipeline SOLID_PIPELINE = RenderPipeline.builder(class_10799.field_56849)
      .withLocation(Selvevel.id("pipeline/solid"))
      .withVertexShader("core/position_color")
      .withFragmentShader("core/position_color")
      .withBlend(BlendFunction.TRANSLUCENT)
      .withVertexFormat(class_290.field_1576, VertexFormat.class_5596.field_27382)
      .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
      .withDepthWrite(false)
      .build();
  /**
   * Selvevel's own fog shaders, with a GameTime uniform and three samplers that match texture
   * slots 0, 1 and 2 as ImmediateCanvas binds them.
   */
  private static final RenderPipeline FOG_PIPELINE = RenderPipeline.builder(class_10799.field_56849)
      .withLocation(Selvevel.id("pipeline/fog"))
      .withVertexShader(Selvevel.id("core/fog"))
      .withFragmentShader(Selvevel.id("core/fog"))
      .withUniform("GameTime", class_10789.field_56743)
      .withSampler("Sampler0")
      .withSampler("Sampler1")
      .withSampler("Sampler2")
      .withBlend(BlendFunction.TRANSLUCENT)
      .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
      .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
      .withDepthWrite(false)
      .withCull(false)
      .build();
  /**
   * Same shaders, uniform and samplers as the fog pipeline; only the blending differs.
   */
  private static final RenderPipeline FOG_LAYER_PIPELINE = RenderPipeline.builder(class_10799.field_56849)
      .withLocation(Selvevel.id("pipeline/fog_layer"))
      .withVertexShader(Selvevel.id("core/fog"))
      .withFragmentShader(Selvevel.id("core/fog"))
      .withUniform("GameTime", class_10789.field_56743)
      .withSampler("Sampler0")
      .withSampler("Sampler1")
      .withSampler("Sampler2")
      .withoutBlend() // writes the shader's alpha as it is
      .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
      .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
      .withDepthWrite(false)
      .withCull(false)
      .build();
  /**
   * Pairs the fog vertex shader with a tile fragment shader, sampling only Sampler0.
   */
  private static final RenderPipeline TILE_PIPELINE = RenderPipeline.builder(class_10799.field_56849)
      .withLocation(Selvevel.id("pipeline/tile"))
      .withVertexShader(Selvevel.id("core/fog"))
      .withFragmentShader(Selvevel.id("core/tile"))
      .withSampler("Sampler0")
      .withBlend(BlendFunction.TRANSLUCENT)
      .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
      .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
      .withDepthWrite(false)
      .withCull(false)
      .build();
  /**
   * Same vertex shader with a night fragment shader; Sampler1 takes the night texture that
   * ImmediateCanvas binds beside the tile.
   */
  private static final RenderPipeline TILE_NIGHT_PIPELINE = RenderPipeline.builder(class_10799.field_56849)
      .withLocation(Selvevel.id("pipeline/tile_night"))
      .withVertexShader(Selvevel.id("core/fog"))
      .withFragmentShader(Selvevel.id("core/tile_night"))
      .withSampler("Sampler0")
      .withSampler("Sampler1")
      .withBlend(BlendFunction.TRANSLUCENT)
      .withVertexFormat(class_290.field_1575, VertexFormat.class_5596.field_27382)
      .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
      .withDepthWrite(false)
      .withCull(false)
      .build();
  /**
   * Each pipeline except the fog layer is wrapped in a named render type that draws a finished
   * mesh through it.
   */
  static final class_1921 TEXTURED = class_1921.method_24048("selvevel_textured", 1536, TEXTURED_PIPELINE,
      class_1921.class_4688.method_23598().method_23617(false));
  static final class_1921 SOLID = class_1921.method_24048("selvevel_solid", 1536, SOLID_PIPELINE,
      class_1921.class_4688.method_23598().method_23617(false));
  static final class_1921 FOG = class_1921.method_24048("selvevel_fog", 1536, FOG_PIPELINE,
      class_1921.class_4688.method_23598().method_23617(false));
  private static final class_1921 TILE = class_1921.method_24048("selvevel_tile", 1536, TILE_PIPELINE,
      class_1921.class_4688.method_23598().method_23617(false));
  private static final class_1921 TILE_NIGHT = class_1921.method_24048("selvevel_tile_night", 1536,
      TILE_NIGHT_PIPELINE, class_1921.class_4688.method_23598().method_23617(false));
  /**
   * These flags only keep each failure from being logged twice; they don't stop later calls from
   * asking the device again.
   */
  private static boolean fogFailed;
  private static boolean tileFailed;
  private static boolean tileNightFailed;

  /**
   * Whether the fog pipeline compiled; a failure is logged once and the map draws without fog.
   */
  static boolean fogReady() {
    // Called on every fog draw, so the device's answer, not the flag, decides each time.
    boolean ready = RenderSystem.getDevice().precompilePipeline(FOG_PIPELINE).isValid();
    if (!ready && !fogFailed) {
      fogFailed = true;
      LOGGER.error("Selvevel's fog shader didn't compile; the map draws without fog");
    }
    return ready;
  }

  /**
   * Whether the tile pipeline compiled. If it didn't, tiles go through the plain textured
   * pipeline and the map draws a little softer.
   */
  static boolean tileReady() {
    boolean ready = RenderSystem.getDevice().precompilePipeline(TILE_PIPELINE).isValid();
    if (!ready && !tileFailed) {
      tileFailed = true;
      LOGGER.error("Selvevel's tile shader didn't compile; the map draws a little softer");
    }
    return ready;
  }

  /**
   * Whether the night tile pipeline compiled; if not, ImmediateCanvas draws the tile with a flat
   * tint instead.
   */
  static boolean tileNightReady() {
    boolean ready = RenderSystem.getDevice().precompilePipeline(TILE_NIGHT_PIPELINE).isValid();
    if (!ready && !tileNightFailed) {
      tileNightFailed = true;
      LOGGER.error("Selvevel's night tile shader didn't compile; the map draws night without block light");
    }
    return ready;
  }

  static void drawTileNight(class_9801 mesh) {
    TILE_NIGHT.method_60895(mesh);
  }

  static void draw(class_1921 type, class_9801 mesh) {
    type.method_60895(mesh);
  }

  static void drawFog(class_9801 mesh) {
    FOG.method_60895(mesh);
  }

  /**
   * Unlike the other checks, this one logs nothing on failure.
   */
  static boolean fogLayerReady() {
    return RenderSystem.getDevice().precompilePipeline(FOG_LAYER_PIPELINE).isValid();
  }

  /**
   * Draws one fog frame into the layer render target without blending, so the target
   * keeps the shader's alpha.
   */
  static void drawFogLayer(class_9801 mesh, GpuTexture into) {
    // The mesh's vertex bytes go into a buffer of the layer pipeline's format for this one pass.
    GpuBuffer vertices = FOG_LAYER_PIPELINE.getVertexFormat().uploadImmediateVertexBuffer(mesh.method_60818());
    // A shared index buffer for the mesh's draw mode, sized to the count from the mesh's draw
    // state; the same count drives drawIndexed.
    RenderSystem.class_5590 indices = RenderSystem.getSequentialBuffer(VertexFormat.class_5596.field_27382);
    int count = mesh.method_60822().comp_751();
    GpuBuffer indexBuffer = indices.method_68274(count);
    // OptionalInt.of(0) clears the target to 0 before drawing, so each frame replaces the last
    // rather than stacking on it.
    try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
        .createRenderPass(into, OptionalInt.of(0))) {
      pass.setPipeline(FOG_LAYER_PIPELINE);
      pass.setVertexBuffer(0, vertices);
      // Bind the textures set on slots 0..2 to the pipeline's samplers by name.
      for (int slot = 0; slot < 3; slot++) {
        GpuTexture texture = RenderSystem.getShaderTexture(slot);
        // Empty slots are skipped, leaving that sampler unbound.
        if (texture != null) pass.bindSampler("Sampler" + slot, texture);
      }
      pass.setIndexBuffer(indexBuffer, indices.method_31924());
      pass.drawIndexed(0, count);
    }
    // Closed after the pass, which try-with-resources has already ended.
    mesh.close();
  }

  static void drawTile(class_9801 mesh) {
    TILE.method_60895(mesh);
  }

  /**
   * No instances; everything is static.
   */
  private LegacyShaders() {
  }
}
