package dev.selvevel.bake;

import java.util.Arrays;

/**
 * The per-pixel shading data of one surface tile over a {@code width}×{@code height} window at
 * {@code (x0, y0)}.
 */
public record TileSurface(int revision, int x0, int y0, int width, int height,
        float[] y, float[] near, boolean[] top, byte[] sun,
        int[] albedo, int[] light, float[] outline) {

    /** Flags in {@link #light}'s top bits. */
    static final int WATER = 1 << 28;

    static final int SLATE = 1 << 29;

    /** The index of pixel {@code (px, py)}, or -1 outside this surface. */
    int index(int px, int py) {
        int dx = px - x0;
        int dy = py - y0;
        // Row-major within the window. For example, with width 10, pixel (x0 + 2, y0 + 1) gives
        // index 12.
        return dx >= 0 && dy >= 0 && dx < width && dy < height ? dy * width + dx : -1;
    }

    public boolean covers(int x0, int y0, int x1, int y1) {
        // x1 and y1 are exclusive.
        return x0 >= this.x0 && y0 >= this.y0 && x1 <= this.x0 + width && y1 <= this.y0 + height;
    }

    public boolean touches(int x0, int y0, int x1, int y1) {
        // Only windows that overlap with positive area touch; sharing just an edge does not count.
        return x0 < this.x0 + width && this.x0 < x1 && y0 < this.y0 + height && this.y0 < y1;
    }

    /**
     * Packs a cave pixel's light: block light in bits 0-3, sky light 4-7, emission 8-11, ao 12-19
     * and fade 20-27, both scaled to 0-255.
     */
    static int caveLight(int blockLight, int skyLight, float ao, float fade, int emission) {
        // blockLight, skyLight and emission must be 0-15, and ao and fade 0-1. Otherwise bits
        // spill into the next field or into WATER and SLATE at bits 28 and 29.
        return blockLight | skyLight << 4 | emission << 8 | Math.round(ao * 255f) << 12
                | Math.round(fade * 255f) << 20;
    }

    /** The fog amount of a packed light: one minus its fade for a {@link #SLATE} pixel that isn't water, else 0. */
    static float fog(int packed) {
        // The fade byte is rescaled: fade 0.5 packs to 128, giving fog of about 0.498.
        return (packed & WATER) == 0 && (packed & SLATE) != 0 ? 1f - (packed >> 20 & 0xff) / 255f : 0f;
    }

    /** Writes pixel {@code i}'s cave light under the given block light into {@code out}. */
    void caveLight(int i, float gain, float[] out) {
        caveLightOf(light[i], gain, out);
    }

    /** Water pixels get the water light scaled by their fade on every channel, others the cave lighting. */
    static void caveLightOf(int packed, float gain, float[] out) {
        if ((packed & WATER) != 0) {
            // Water uses only sky light and fade from the packed bits. out must hold at least
            // three channels.
            Arrays.fill(out, 0, 3, Lighting.caveWater(gain, packed >> 4 & 0xf) * (packed >> 20 & 0xff) / 255f);
            return;
        }
        Lighting.cave(gain, packed >> 4 & 0xf, (packed >> 12 & 0xff) / 255f, (packed >> 20 & 0xff) / 255f,
                (packed >> 8 & 0xf) / 15f, 1f, out);
    }
}
