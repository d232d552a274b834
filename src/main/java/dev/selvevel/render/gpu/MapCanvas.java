package dev.selvevel.render.gpu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/**
 * Draws map quads, sprites and fog onto a render target.
 */
public interface MapCanvas {

    /** A canvas over the game framebuffer, drawing through the given GUI graphics. */
    static MapCanvas of(GuiGraphicsExtractor graphics) {
        // Each call makes a new canvas bound to this graphics, and nothing is cached across calls.
        return new StateCanvas(graphics);
    }

    /** Draws one textured quad: corners interleaved (x, y), UVs (u, v), color per vertex. */
    void quad(MapTexture texture, Sampling sampling, float[] corners, float[] uvs, int argb);

    /** A plain axis-aligned rect — the common case. */
    default void rect(MapTexture texture, Sampling sampling, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int argb) {
        // Corners go (x0, y0), (x0, y1), (x1, y1), (x1, y0) with UVs in the same order, so each
        // corner keeps its matching texel.
        quad(texture, sampling,
            new float[]{x0, y0, x0, y1, x1, y1, x1, y0},
            new float[]{u0, v0, u0, v1, u1, v1, u1, v0},
            argb);
    }

    /**
     * Draws a night tile lit by its block-light texture; params travel in the
     * vertex color.
     */
    void nightTile(MapTexture tile, Sampling sampling, MapTexture light, float[] corners, float[] uvs, int params);

    /** A flat quad in a plain color. */
    void solid(float[] corners, int argb);

    /** A w x h pixel region at (u, v) of a texture of texW x texH, drawn at (x, y). */
    void blit(Identifier texture, int x, int y, int u, int v, int w, int h, int texW, int texH, int argb);

    /**
     * A batch of colored quads: {@code quads * 4} interleaved (x, y, z)
     * corners in {@code xyz} and one ARGB color per quad in {@code colors}.
     */
    void solids(float[] xyz, int[] colors, int quads);

    /**
     * Batched quads of one texture: {@code quads * 4} interleaved (x, y, z)
     * corners in {@code xyz}, their (u, v) in {@code uv}, one ARGB tint per quad.
     */
    void blits(Identifier sheet, float[] xyz, float[] uv, int[] colors, int quads);

    /** Batched textured quads of a map texture, laid out like {@link #blits}. */
    void rects(MapTexture texture, Sampling sampling, float[] xyz, float[] uv, int[] colors, int quads);

    /** {@link #solids} for geometry that doesn't change. */
    default void solidsKept(float[] xyz, int[] colors, int quads) {
        // The default keeps nothing and redraws from the arrays each time, the same as solids.
        solids(xyz, colors, quads);
    }

    /** {@link #rects} for geometry that doesn't change. */
    default void rectsKept(MapTexture texture, Sampling sampling, float[] xyz, float[] uv, int[] colors, int quads) {
        rects(texture, sampling, xyz, uv, colors, quads);
    }

    /** The player's face and hat layer from their skin. */
    void playerFace(AbstractClientPlayer player, int x, int y, int size, int argb);

    /**
     * Fog over an axis-aligned rect at ({@code x}, {@code y}) of
     * {@code width} x {@code height}, with {@code u0}/{@code v0}/{@code u1}/
     * {@code v1} as the mask coordinates of its corners.
     */
    default void fog(MapTexture mask, MapTexture noise, MapTexture detail, int x, int y, int width, int height, float u0, float v0, float u1, float v1, int params) {
        // Example: x = 10, y = 20, width = 30, height = 5 gives corners (10, 20), (10, 25), (40,
        // 25), (40, 20). The sums are done in int before widening to float.
        fog(mask, noise, detail, new float[]{x, y, x, y + height, x + width, y + height, x + width, y},
            new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, x, y, width, height, params);
    }

    /**
     * {@link #fog} with a free-form quad given by its corners and UVs;
     * {@code x}/{@code y}/{@code width}/{@code height} describe the rect it covers.
     */
    void fog(MapTexture mask, MapTexture noise, MapTexture detail, float[] corners, float[] uvs, int x, int y, int width, int height, int params);
}
