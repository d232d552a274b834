package dev.selvevel.bake;

import net.minecraft.world.level.levelgen.WorldgenRandom;

import org.jspecify.annotations.Nullable;

/** Bake-overlay settings.
 *  @param slimeSeed the world seed used for slime chunks, or {@code null} when it is unknown
 *  @param spawnSpots whether spawn spots are marked */
public record Overlays(@Nullable Long slimeSeed, boolean spawnSpots) {
	/** Overlay bit: chunk border on the west side. */
	public static final int CHUNK_WEST = 1;
	/** Overlay bit: chunk border on the north side. */
	public static final int CHUNK_NORTH = 2;
	/** Overlay bit: inside a slime chunk. */
	public static final int SLIME = 4;
	/** Overlay bits for monster spawn spots: at night only, or at any time. */
	public static final int SPAWN_AT_NIGHT = 8;
	/**
	 * The bits are distinct powers of two, so one cell's overlays combine into a single int with
	 * |.
	 */
	public static final int SPAWN_ANY_TIME = 16;
	public static final int DAYLIGHT_SPAWN_LIMIT = 7;

	/** Whether the chunk is a slime chunk for the given world seed. */
	public static boolean slimeChunk(long seed, int chunkX, int chunkZ) {
		// Takes chunk coordinates, not block coordinates; about one chunk in ten qualifies.
		return WorldgenRandom.seedSlimeChunk(chunkX, chunkZ, seed, 987234911L).nextInt(10) == 0;
	}
}
