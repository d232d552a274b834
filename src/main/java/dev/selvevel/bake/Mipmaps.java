package dev.selvevel.bake;

/** Mipmap generation: each level averages the four source texels beneath it, alpha-weighted. */
public final class Mipmaps {
	/** Pyramid depth: the base level plus five halvings. */
	public static final int LEVELS = 6;

	private Mipmaps() {}

	/** Level 0 is {@code base} (size×size); each further level halves the one before it, averaging
	 *  each 2×2 block of texels into one. */
	public static int[][] build(int[] base, int size) {
		int[][] levels = new int[LEVELS][];
		levels[0] = base;
		for (int level = 1; level < LEVELS; level++) {
			// Parsed as size >> (level - 1); for size 512, level 1 reads 512 texels a side and
			// writes 256. Size should be a multiple of 32, or an odd side drops its last row or
			// column.
			int src = size >> level - 1;
			int dst = src >> 1;
			int[] from = levels[level - 1];
			int[] to = new int[dst * dst];
			for (int y = 0; y < dst; y++) {
				for (int x = 0; x < dst; x++) {
					int i = y * 2 * src + x * 2;
					to[y * dst + x] = average(from[i], from[i + 1], from[i + src], from[i + src + 1]);
				}
			}
			levels[level] = to;
		}
		return levels;
	}

	/** Alpha-weighted mean of four ABGR texels; fully transparent input gives 0. */
	public static int average(int pixel0, int pixel1, int pixel2, int pixel3) {
		int alpha0 = pixel0 >>> 24;
		int alpha1 = pixel1 >>> 24;
		int alpha2 = pixel2 >>> 24;
		int alpha3 = pixel3 >>> 24;
		int alphaSum = alpha0 + alpha1 + alpha2 + alpha3;
		if (alphaSum == 0) return 0;
		int r = ((pixel0 & 0xFF) * alpha0 + (pixel1 & 0xFF) * alpha1 + (pixel2 & 0xFF) * alpha2 + (pixel3 & 0xFF) * alpha3) / alphaSum;
		int g = ((pixel0 >> 8 & 0xFF) * alpha0 + (pixel1 >> 8 & 0xFF) * alpha1 + (pixel2 >> 8 & 0xFF) * alpha2 + (pixel3 >> 8 & 0xFF) * alpha3) / alphaSum;
		int b = ((pixel0 >> 16 & 0xFF) * alpha0 + (pixel1 >> 16 & 0xFF) * alpha1 + (pixel2 >> 16 & 0xFF) * alpha2 + (pixel3 >> 16 & 0xFF) * alpha3) / alphaSum;
		// The mean alpha: alphas 255, 255, 0 and 0 give 510 / 4 = 127.
		return alphaSum / 4 << 24 | b << 16 | g << 8 | r;
	}
}
