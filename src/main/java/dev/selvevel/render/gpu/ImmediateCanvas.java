/*
 * Carries out the map's drawing calls by building one quad mesh per call and handing it to a
 * LegacyShaders render type. Map or game textures are bound to numbered sampler slots first and
 * cleared afterwards. Corners go through the GUI pose matrix for quad, nightTile, solid, fog, blit
 * and playerFace, while solids, blits, rects and fogLayer take finished coordinates. The tile,
 * night and fog paths first check that their pipeline compiled, and if it didn't they fall back to
 * a plainer draw or skip.
 */
package dev.selvevel.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.selvevel.render.NightLook;

import net.minecraft.class_10366;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_742;

import org.joml.Matrix4f;

/** One buffer and one shader per call, in the GUI's own ARGB. */
final class ImmediateCanvas implements MapCanvas {
  /**
   * Source of the pose matrix and of the pending batch that begin flushes before each mesh.
   */
  private final class_332 graphics;

  ImmediateCanvas(class_332 graphics) {
    this.graphics = graphics;
  }

  @Override
  public void quad(MapTexture texture, Sampling sampling,
                   float[] pos, float[] uv, int color) {
    class_287 buffer = begin(class_290.field_1575);
    Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
    // pos holds x, y pairs and uv the matching u, v pairs, so there are pos.length / 2 corners; a
    // uv array shorter than pos throws.
    for (int v = 0; v < pos.length / 2; v++) {
      buffer.method_22918(matrix, pos[v * 2], pos[v * 2 + 1], 0).method_22913(uv[v * 2], uv[v * 2 + 1])
          .method_39415(color);
    }
    ((LegacyTexture) texture).bind(0, sampling);
    // Only TILE_AREA sampling tries the tile shader; if that shader didn't compile, the same mesh
    // goes through the plain textured pipeline.
    if (sampling == Sampling.TILE_AREA && LegacyShaders.tileReady()) {
      LegacyShaders.drawTile(buffer.method_60800());
    } else {
      LegacyShaders.draw(LegacyShaders.TEXTURED, buffer.method_60800());
    }
    // Clears slot 0 so later draws don't pick up this map texture.
    unbind(0);
  }

  @Override
  public void nightTile(MapTexture tile, Sampling sampling, MapTexture night,
                        float[] pos, float[] uv, int params) {
    if (!LegacyShaders.tileNightReady()) {
      quad(tile, sampling, pos, uv, NightLook.tintOf(params)); // the flat tint, no block light
      return;
    }
    class_287 buffer = begin(class_290.field_1575);
    Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
    for (int v = 0; v < pos.length / 2; v++) {
      // The params ride along the corners; the block light is sampled from Sampler1.
      buffer.method_22918(matrix, pos[v * 2], pos[v * 2 + 1], 0).method_22913(uv[v * 2], uv[v * 2 + 1])
          .method_39415(params);
    }
    ((LegacyTexture) tile).bind(0, sampling);
    ((LegacyTexture) night).bind(1, Sampling.TILE_SMOOTH);
    LegacyShaders.drawTileNight(buffer.method_60800());
    unbind(0);
    unbind(1);
  }

  @Override
  public void solid(float[] pos, int color) {
    // Position and color only, matching the solid pipeline; no texture is bound, so nothing needs
    // unbinding.
    class_287 buffer = begin(class_290.field_1576);
    Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
    for (int v = 0; v < pos.length / 2; v++) {
      buffer.method_22918(matrix, pos[v * 2], pos[v * 2 + 1], 0).method_39415(color);
    }
    LegacyShaders.draw(LegacyShaders.SOLID, buffer.method_60800());
  }

  @Override
  public void blit(class_2960 gameTexture, int x, int y, int u, int v, int width, int height,
                   int textureW, int textureH, int color) {
    // Turns a pixel region into UV fractions: u 16, width 16 and textureW 64 give u0 0.25 and u1
    // 0.5. The float casts keep the division from truncating to 0.
    gameRect(gameTexture, x, y, x + width, y + height,
        u / (float) textureW, v / (float) textureH,
        (u + width) / (float) textureW, (v + height) / (float) textureH, color);
  }

  @Override
  public void solids(float[] pos, int[] color, int count) {
    class_287 buffer = begin(class_290.field_1576);
    // There are count quads of four corners each, so pos needs count * 12 floats (x, y, z) and
    // color one entry per quad; corners 4..7 take color[1].
    for (int v = 0; v < count * 4; v++) {
      buffer.method_22912(pos[v * 3], pos[v * 3 + 1], pos[v * 3 + 2]).method_39415(color[v / 4]);
    }
    LegacyShaders.draw(LegacyShaders.SOLID, buffer.method_60800());
  }

  @Override
  public void blits(class_2960 gameTexture, float[] pos, float[] uv, int[] color, int count) {
    class_287 buffer = mesh(pos, uv, color, count);
    // Looks the game texture up by id and binds its GPU texture to slot 0 for the textured
    // pipeline.
    RenderSystem.setShaderTexture(0,
        class_310.method_1551().method_1531().method_4619(gameTexture).method_68004());
    LegacyShaders.draw(LegacyShaders.TEXTURED, buffer.method_60800());
    unbind(0);
  }

  @Override
  public void rects(MapTexture texture, Sampling sampling,
                    float[] pos, float[] uv, int[] color, int count) {
    class_287 buffer = mesh(pos, uv, color, count);
    ((LegacyTexture) texture).bind(0, sampling);
    LegacyShaders.draw(LegacyShaders.TEXTURED, buffer.method_60800());
    unbind(0);
  }

  /**
   * Shared by blits and rects: the solids layout plus u, v per corner, so uv needs count * 8
   * floats.
   */
  private class_287 mesh(float[] pos, float[] uv, int[] color, int count) {
    class_287 buffer = begin(class_290.field_1575);
    for (int v = 0; v < count * 4; v++) {
      buffer.method_22912(pos[v * 3], pos[v * 3 + 1], pos[v * 3 + 2])
          .method_22913(uv[v * 2], uv[v * 2 + 1]).method_39415(color[v / 4]);
    }
    return buffer;
  }

  @Override
  public void playerFace(class_742 player, int x, int y, int size, int color) {
    // UVs are fractions of the skin, 1/8..2/8 on both axes for the face, which is pixels 8..16 on
    // a 64-pixel width. The hat rect, 5/8..6/8 across, draws second so it lands over the face.
    class_2960 skin = player.method_52814().comp_1626();
    gameRect(skin, x, y, x + size, y + size, 1 / 8f, 1 / 8f, 2 / 8f, 2 / 8f, color); // face
    gameRect(skin, x, y, x + size, y + size, 5 / 8f, 1 / 8f, 6 / 8f, 2 / 8f, color); // hat
  }

  @Override
  public void fog(MapTexture fogA, MapTexture fogB, MapTexture border,
                  float[] pos, float[] uv, int x, int y, int layerW, int layerH, int color) {
    // Nothing is drawn when the fog pipeline failed, and fogReady has already logged that failure.
    if (!LegacyShaders.fogReady()) return;
    class_287 buffer = begin(class_290.field_1575);
    Matrix4f dst = graphics.method_51448().method_23760().method_23761();
    for (int v = 0; v < pos.length / 2; v++) {
      // The shape rides along the corners; the mask is sampled from Sampler0 and noise from Sampler1.
      buffer.method_22918(dst, pos[v * 2], pos[v * 2 + 1], 0).method_22913(uv[v * 2], uv[v * 2 + 1])
          .method_39415(color);
    }
    ((LegacyTexture) fogA).bind(0, Sampling.CLAMP_LINEAR);
    ((LegacyTexture) fogB).bind(1, Sampling.REPEAT_LINEAR);
    ((LegacyTexture) border).bind(2, Sampling.CLAMP_LINEAR);
    // fogB is bound with repeat addressing, so its UVs may run past 0..1 and wrap, while the other
    // two clamp at their edges.
    LegacyShaders.drawFog(buffer.method_60800());
    unbind(0);
    unbind(1);
    unbind(2);
  }

  /**
   * Renders one fog frame into target rather than the screen, over a quad from 0, 0 to width,
   * height in the target's pixel space. Returns false without drawing when either fog pipeline is
   * unusable. Model-view and projection are swapped for the draw and restored before returning.
   */
  boolean fogLayer(MapTexture target, int texSize, MapTexture fogA, MapTexture fogB, MapTexture border,
                   int width, int height, float u0, float v0, float u1, float v1, int color) {
    if (!LegacyShaders.fogReady() || !LegacyShaders.fogLayerReady()) return false;
    class_287 buffer = begin(class_290.field_1575);
    buffer.method_22912(0, 0, 0).method_22913(u0, v0).method_39415(color);
    buffer.method_22912(width, 0, 0).method_22913(u1, v0).method_39415(color);
    buffer.method_22912(width, height, 0).method_22913(u1, v1).method_39415(color);
    buffer.method_22912(0, height, 0).method_22913(u0, v1).method_39415(color);
    // Orthographic over the layer texture; the view steps back into the 1000..3000 depth range.
    Matrix4f ortho = new Matrix4f().setOrtho(0, texSize, 0, texSize, 1000, 3000);
    RenderSystem.getModelViewStack().pushMatrix();
    // translation replaces the top matrix rather than multiplying it, so vertices at z 0 sit at
    // view depth -2000, midway in the 1000..3000 range.
    RenderSystem.getModelViewStack().translation(0, 0, -2000);
    RenderSystem.backupProjectionMatrix();
    RenderSystem.setProjectionMatrix(ortho, class_10366.field_54954);
    ((LegacyTexture) fogA).bind(0, Sampling.CLAMP_LINEAR);
    ((LegacyTexture) fogB).bind(1, Sampling.REPEAT_LINEAR);
    ((LegacyTexture) border).bind(2, Sampling.CLAMP_LINEAR);
    // target must be a BlazeTexture, and its GPU texture becomes the render pass's color target.
    LegacyShaders.drawFogLayer(buffer.method_60800(), ((BlazeTexture) target).texture());
    unbind(0);
    unbind(1);
    unbind(2);
    RenderSystem.restoreProjectionMatrix();
    RenderSystem.getModelViewStack().popMatrix();
    return true;
  }

  private void gameRect(class_2960 texture, float x0, float y0, float x1, float y1,
                        float u0, float v0, float u1, float v1, int color) {
    class_287 buffer = begin(class_290.field_1575);
    rect(buffer, x0, y0, x1, y1, u0, v0, u1, v1, color);
    RenderSystem.setShaderTexture(0,
        class_310.method_1551().method_1531().method_4619(texture).method_68004());
    LegacyShaders.draw(LegacyShaders.TEXTURED, buffer.method_60800());
    unbind(0);
  }

  private void rect(class_287 buffer, float x0, float y0, float x1, float y1,
                    float u0, float v0, float u1, float v1, int color) {
    // Corners run (x0, y0), (x0, y1), (x1, y1), (x1, y0), one direction around the rectangle.
    Matrix4f dst = graphics.method_51448().method_23760().method_23761();
    buffer.method_22918(dst, x0, y0, 0).method_22913(u0, v0).method_39415(color);
    buffer.method_22918(dst, x0, y1, 0).method_22913(u0, v1).method_39415(color);
    buffer.method_22918(dst, x1, y1, 0).method_22913(u1, v1).method_39415(color);
    buffer.method_22918(dst, x1, y0, 0).method_22913(u1, v0).method_39415(color);
  }

  private class_287 begin(VertexFormat format) {
    graphics.method_51452(); // flush the GUI's pending batch so the draws stay in order
    return class_289.method_1348().method_60827(VertexFormat.class_5596.field_27382, format);
  }

  private static void unbind(int slot) {
    // The cast picks the GpuTexture overload of setShaderTexture for null.
    RenderSystem.setShaderTexture(slot, (GpuTexture) null);
  }
}
