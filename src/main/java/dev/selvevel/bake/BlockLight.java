package dev.selvevel.bake;

import org.jspecify.annotations.Nullable;

/** Block-light maps kept at a quarter of the pixel resolution. */
public final class BlockLight {
	/** Pixels per light texel along each axis. */
	public static final int SCALE = 4;

	/** Light texels per map edge. */
	public static final int EDGE = 128;

	private BlockLight() {
	}

	/**
	 * Rounded mean of {@code sum} over {@code coverage} samples, scaled by 17 from 0..15 to 0..255;
	 * zero when nothing was covered.
	 */
	static int encode(int sum, int coverage) {
		// For example, a sum of 30 over coverage 2 gives (510 + 1) / 2 = 255, full light.
		return coverage == 0 ? 0 : (sum * 0x11 + coverage / 2) / coverage;
	}

	/**
	 * Shrinks a pixel light map by {@link #SCALE}, weighting each pixel by its alpha. Where the saved
	 * image has the higher alpha at a pixel, the saved light is taken for it instead.
	 */
	static byte[] shrink(byte[] pixelLight, int[] pixels, int @Nullable [] saved, byte @Nullable [] savedLight, int px0, int py0, int edge) {
		// edge must be a multiple of SCALE. The output has edge / SCALE texels per side, in the
		// same units as pixelLight.
		int out = edge / SCALE;
		byte[] light = new byte[out * out];
		for (int ly = 0; ly < out; ly++) {
			for (int lx = 0; lx < out; lx++) {
				int sum = 0;
				int coverage = 0;
				for (int dy = 0; dy < SCALE; dy++) {
					for (int dx = 0; dx < SCALE; dx++) {
						int x = lx * SCALE + dx;
						int y = ly * SCALE + dy;
						int p = y * edge + x;
						int pixelCoverage = pixels[p] >>> 24;
						int l = pixelLight[p] & 0xFF;
						if (saved != null) {
							// saved is 512 pixels wide (EDGE * SCALE), and px0, py0 place this
							// tile inside it. savedLight has EDGE texels per row.
							int q = (py0 + y) * 512 + (px0 + x);
							int savedCoverage = saved[q] >>> 24;
							// keep the larger coverage
							if (savedCoverage > pixelCoverage) {
								pixelCoverage = savedCoverage;
								// fall back to zero if no saved light
								l = savedLight == null ? 0 : savedLight[(py0 + y) / SCALE * EDGE + (px0 + x) / SCALE] & 0xFF;
							}
						}
						// Alpha weights the light, so transparent pixels add nothing. Coverage is
						// at most 16 * 255 per texel, so sum stays well inside int.
						sum += l * pixelCoverage;
						coverage += pixelCoverage;
					}
				}
				light[ly * out + lx] = (byte) (coverage == 0 ? 0 : (sum + coverage / 2) / coverage);
			}
		}
		return light;
	}

	/**
	 * Builds a parent light map from four children, each child downsampled 2x into its quadrant and
	 * weighted by the alpha of the child's pixels. Null when no child has both light and pixels.
	 */
	public static byte @Nullable [] overview(byte @Nullable [][] children, int @Nullable [][] childPixels) {
		// light texels per quadrant edge
		int half = EDGE / 2;
		byte[] out = null;
		for (int quadrant = 0; quadrant < 4; quadrant++) {
			byte[] l = children[quadrant];
			int[] pixels = childPixels[quadrant];
			// A quadrant lacking either input stays zero, and out stays null if no quadrant
			// qualifies.
			if (l == null || pixels == null) {
				continue;
			}
			if (out == null) {
				out = new byte[EDGE * EDGE];
			}
			// Bit 0 of the quadrant picks the right half and bit 1 picks the bottom half.
			int ox = (quadrant & 1) * half;
			int oy = (quadrant >> 1) * half;
			for (int y = 0; y < half; y++) {
				for (int x = 0; x < half; x++) {
					int sum = 0;
					int weight = 0;
					for (int d = 0; d < 4; d++) {
						int lx = 2 * x + (d & 1);
						int ly = 2 * y + (d >> 1);
						// Child pixel images are 512 wide, with SCALE pixels per light texel.
						int w = known(pixels, lx, ly, 512);
						sum += (l[ly * EDGE + lx] & 0xFF) * w;
						weight += w;
					}
					out[(oy + y) * EDGE + (ox + x)] = (byte) (weight == 0 ? 0 : (sum + weight / 2) / weight);
				}
			}
		}
		return out;
	}

	/** Summed alpha of the pixels covered by one light texel. */
	private static int known(int[] pixels, int lx, int ly, int size) {
		int n = 0;
		for (int dy = 0; dy < SCALE; dy++) {
			int p = (ly * SCALE + dy) * size + lx * SCALE;
			for (int dx = 0; dx < SCALE; dx++) {
				n += pixels[p + dx] >>> 24;
			}
		}
		return n;
	}

	/** Mip chain by rounded 2x2 box average. */
	public static byte[][] mips(byte[] base, int levels) {
		byte[][] out = new byte[levels][];
		out[0] = base;
		for (int level = 1; level < levels; level++) {
			// Edge sizes halve per level: 128 at level 0, 64 at level 1. base must hold EDGE *
			// EDGE texels.
			int src = EDGE >> (level - 1);
			int dst = src >> 1;
			byte[] from = out[level - 1];
			byte[] to = new byte[dst * dst];
			for (int y = 0; y < dst; y++) {
				for (int x = 0; x < dst; x++) {
					int i = (y * 2) * src + x * 2;
					// Adding 2 rounds to nearest. For example, 1, 1, 1, 2 gives 7 / 4 = 1.
					to[y * dst + x] = (byte) (((from[i] & 0xFF) + (from[i + 1] & 0xFF)
						+ (from[i + src] & 0xFF) + (from[i + src + 1] & 0xFF) + 2) / 4);
				}
			}
			out[level] = to;
		}
		return out;
	}

	/** Whether any texel of the map is nonzero. */
	public static boolean any(byte @Nullable [] light) {
		if (light == null) {
			return false;
		}
		for (byte v : light) {
			if (v != 0) {
				return true;
			}
		}
		return false;
	}
}
