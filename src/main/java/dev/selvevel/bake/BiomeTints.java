package dev.selvevel.bake;

import dev.selvevel.data.ChunkSnapshot;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * Blended biome tints (grass, foliage, dry foliage and water) for each column of a chunk.
 */
public final class BiomeTints {
	/**
	 * The resolvers, in the order of the tint tables; replaced with the game's own in {@link #setGame}.
	 */
	private static final ColorResolver[] RESOLVERS = {
			Biome::getGrassColor,
			(biome, x, z) -> biome.getFoliageColor(),
			(biome, x, z) -> biome.getDryFoliageColor(),
			(biome, x, z) -> biome.getWaterColor()
	};

	/**
	 * These indices match the order of RESOLVERS and of the Tints constructor's arguments, so all
	 * three must change together.
	 */
	private static final int GRASS = 0;
	private static final int FOLIAGE = 1;
	private static final int DRY_FOLIAGE = 2;
	private static final int WATER = 3;

	private BiomeTints() {}

	/**
	 * The resolver used for water.
	 */
	public static ColorResolver water() {
		// This reads the slot when called, so a caller that keeps the result holds the resolver
		// from before any later setGame.
		return RESOLVERS[WATER];
	}

	/**
	 * Replaces the resolvers with the ones the game currently uses.
	 */
	static void setGame(ColorResolver grass, ColorResolver foliage, ColorResolver dryFoliage, ColorResolver water) {
		// The shared array is written in place; BlockLooks.detached calls this while holding its
		// making lock.
		RESOLVERS[GRASS] = grass;
		RESOLVERS[FOLIAGE] = foliage;
		RESOLVERS[DRY_FOLIAGE] = dryFoliage;
		RESOLVERS[WATER] = water;
	}

	/**
	 * The snapshot's blended tints, worked out once for its chunk and kept there.
	 */
	public static ChunkSnapshot.Tints of(ChunkSnapshot snapshot) {
		var tints = snapshot.tints();
		// Null means this chunk's tints have not been worked out yet.
		if (tints == null) {
			var chunk = snapshot.chunk();
			tints = blend(chunk);
			chunk.setTints(tints);
			// the snapshot stands for another chunk object; read the tints back through it
			if (chunk != snapshot) {
				tints = snapshot.tints();
			}
		}
		return tints;
	}

	public static ChunkSnapshot.Tints blend(ChunkSnapshot snapshot) {
		var biomes = new BiomeManager(snapshot::knownNoiseBiome, snapshot.biomeZoomSeed);
		int[][] colors = new int[RESOLVERS.length][16 * 16];
		int radius = snapshot.blendRadius;
		int[] red = new int[RESOLVERS.length];
		int[] green = new int[RESOLVERS.length];
		int[] blue = new int[RESOLVERS.length];
		var cursor = new BlockPos.MutableBlockPos();
		// The grid is the chunk plus a border of the blend radius on each side; with radius 2 it
		// is 20 by 20, or 400 cells.
		int size = 16 + radius * 2;
		int[] surfaces = new int[size * size];
		// This makes a cell's first visit never match a cached height, unless a surface is
		// Integer.MIN_VALUE itself.
		Arrays.fill(surfaces, Integer.MIN_VALUE);
		int[][] tints = new int[RESOLVERS.length][size * size];
		boolean[] known = new boolean[size * size];

		// each cell's colours are sampled once and reused by neighbouring columns while the surface height
		// they were sampled at is the same
		for (int column = 0; column < 16 * 16; column++) {
			// The low four bits of the column are x and the high four are z; column 37 is x 5, z
			// 2.
			int x = column & 15;
			int z = column >> 4;
			int atX = (snapshot.chunkX << 4) + x;
			int atZ = (snapshot.chunkZ << 4) + z;
			int y = snapshot.surface(x, z);
			Arrays.fill(red, 0);
			Arrays.fill(green, 0);
			Arrays.fill(blue, 0);
			int counted = 0;
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dx = -radius; dx <= radius; dx++) {
					// Offsetting by the radius puts dx = -radius at x = 0 on grid index 0.
					int corner = (z + dz + radius) * size + (x + dx + radius);
					// A cell reached from a column at another height is sampled again and its
					// cached colours overwritten.
					if (surfaces[corner] != y) {
						surfaces[corner] = y;
						var biome = biomes.getBiome(cursor.set(atX + dx, y, atZ + dz));
						// A cell with no biome is left out of the average, not counted as black.
						known[corner] = biome != null;
						for (int i = 0; biome != null && i < RESOLVERS.length; i++) {
							tints[i][corner] = RESOLVERS[i].getColor(biome.value(), atX + dx, atZ + dz);
						}
					}
					if (!known[corner]) continue;
					counted++;
					for (int i = 0; i < RESOLVERS.length; i++) {
						int color = tints[i][corner];
						red[i] += ARGB.red(color);
						green[i] += ARGB.green(color);
						blue[i] += ARGB.blue(color);
					}
				}
			}
			// When no cell had a biome, the column takes its own noise biome at quart coordinates
			// (block coordinates shifted right by 2); counted = 1 leaves that colour undivided.
			if (counted == 0) {
				var biome = snapshot.noiseBiome(atX >> 2, y >> 2, atZ >> 2);
				counted = 1;
				for (int i = 0; i < RESOLVERS.length; i++) {
					int color = RESOLVERS[i].getColor(biome.value(), atX, atZ);
					red[i] = ARGB.red(color);
					green[i] = ARGB.green(color);
					blue[i] = ARGB.blue(color);
				}
			}
			for (int i = 0; i < RESOLVERS.length; i++) {
				// Integer division truncates, so red values of 200 and 201 average to 200. The
				// mask clears alpha, leaving only 0xRRGGBB.
				colors[i][column] = ARGB.color(red[i] / counted, green[i] / counted, blue[i] / counted) & 0x00FFFFFF;
			}
		}
		return new ChunkSnapshot.Tints(colors[GRASS], colors[FOLIAGE], colors[DRY_FOLIAGE], colors[WATER]);
	}
}
