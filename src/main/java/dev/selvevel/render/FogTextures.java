/*
 * Builds one 256-pixel square noise tile that repeats seamlessly, holding four fractal octaves
 * packed one per byte of each int. Each octave blends two value-noise lattices of different cell
 * counts. noise() uploads the tile to a texture on its first call and returns that cached texture
 * afterwards, while noisePixels() rebuilds the array on every call.
 */
package dev.selvevel.render;

import dev.selvevel.render.gpu.MapTexture;

import java.util.Random;

import org.jspecify.annotations.Nullable;

/** The shared fog noise tile. */
final class FogTextures {

    static final int NOISE_SIZE = 256;

    private static @Nullable MapTexture noise;

    private FogTextures() {
    }

    /** The noise, one octave per channel, at 256². Created on first use. */
    static MapTexture noise() {
        // The texture is created once and then reused.
        if (noise == null) {
            noise = createNoise();
        }
        return noise;
    }

    private static MapTexture createNoise() {
        MapTexture texture = MapTexture.create("selvevel fog noise", NOISE_SIZE, 1);
        texture.write(0, 0, 0, NOISE_SIZE, noisePixels());
        return texture;
    }

    /** The noise as ABGR ints, one octave per channel: R coarsest through A finest. */
    static int[] noisePixels() {
        int size = NOISE_SIZE;
        // The cell counts double per octave (6, 12, 24 and 48 across 256 pixels). The seeds are
        // fixed at 1 to 4, so every call yields the same tile.
        float[][] octaves = {
            fractal(size, 6, 1),
            fractal(size, 12, 2),
            fractal(size, 24, 3),
            fractal(size, 48, 4)
        };
        int[] bytes = new int[size * size];
        for (int i = 0; i < bytes.length; i++) {
            int r = Math.round(octaves[0][i] * 255);
            int g = Math.round(octaves[1][i] * 255);
            int b = Math.round(octaves[2][i] * 255);
            int a = Math.round(octaves[3][i] * 255);
            bytes[i] = a << 24 | b << 16 | g << 8 | r; // ABGR
        }
        return bytes;
    }

    /** Two value-noise scales blended 0.7/0.3. */
    private static float[] fractal(int size, int cells, long seed) {
        float[] lowFreq = valueNoise(size, cells, seed);
        // The finer layer has twice the cells and a derived seed, so seed 1 gives 38.
        float[] highFreq = valueNoise(size, cells * 2, seed * 31 + 7);
        float[] out = new float[size * size];
        for (int i = 0; i < out.length; i++) {
            out[i] = lowFreq[i] * 0.7f + highFreq[i] * 0.3f;
        }
        return out;
    }

    /** Smooth interpolated, wrapping value noise in [0, 1) across a {@code size²} field. */
    private static float[] valueNoise(int size, int cells, long seed) {
        Random rng = new Random(seed);
        float[] lattice = new float[cells * cells];
        for (int i = 0; i < lattice.length; i++) {
            lattice[i] = rng.nextFloat();
        }
        float[] out = new float[size * size];
        for (int y = 0; y < size; y++) {
            // Maps the pixel onto lattice coordinates: with cells 6 and y 100, fy is 2.34, y0 is
            // 2, and the fraction 0.34 goes through smooth().
            float fy = (float) y * cells / size;
            int y0 = (int) fy;
            float ty = smooth(fy - y0);
            for (int x = 0; x < size; x++) {
                float fx = (float) x * cells / size;
                int x0 = (int) fx;
                float tx = smooth(fx - x0);
                // x0 and y0 stay below cells, so only the +1 neighbours wrap to 0, which joins the
                // last cell to the first and makes the tile repeat.
                float a = lattice[(y0 % cells) * cells + (x0 % cells)];
                float b = lattice[(y0 % cells) * cells + ((x0 + 1) % cells)];
                float c = lattice[((y0 + 1) % cells) * cells + (x0 % cells)];
                float d = lattice[((y0 + 1) % cells) * cells + ((x0 + 1) % cells)];
                float top = a + (b - a) * tx;
                float bottom = c + (d - c) * tx;
                out[y * size + x] = top + (bottom - top) * ty;
            }
        }
        return out;
    }

    private static float smooth(float t) {
        // Slope and curvature are zero at 0 and 1, so cell borders show no creases; smooth(0.5) is
        // 0.5.
        return t * t * t * (t * (t * 6 - 15) + 10); // quintic fade (Perlin)
    }
}
