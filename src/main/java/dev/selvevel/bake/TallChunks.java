package dev.selvevel.bake;

import dev.selvevel.Projection;
import dev.selvevel.data.ChunkSnapshot;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import org.jspecify.annotations.Nullable;

/** Chunks around a tile that rise above {@link #ORDINARY_TOP}, so a ray from above can start
 *  at the tall terrain it meets instead of at {@link #missingTop}. */
public final class TallChunks {
	/** The ordinary world top. */
	public static final int ORDINARY_TOP = 320;

	final int missingTop;
	private final int firstChunkX;
	/** Per chunk column: four ints per tall chunk (chunkZ, first section from ORDINARY_TOP,
	 *  top, last section top below ORDINARY_TOP), in descending chunkZ. */
	private final int[][] tall;

	private TallChunks(int missingTop, int firstChunkX, int[][] tall) {
		this.missingTop = missingTop;
		this.firstChunkX = firstChunkX;
		this.tall = tall;
	}

	/** The tall chunks around the tile, or null when {@code startY} does not pass the
	 *  ordinary top. */
	static @Nullable TallChunks around(TileKey key, ChunkSource source, int startY) {
		if (startY <= ORDINARY_TOP) return null;
		// Kept at least one above minY and no higher than startY.
		int missingTop = Math.min(
			startY, Math.max(source.minY() + 1, TileBaker.localTop(key, source, 0, ORDINARY_TOP)));
		double minV = key.minV(), maxV = minV + 128.0;
		int cx0 = Math.floorDiv((int) Math.floor(key.minU()) - 1, 16);
		int cx1 = Math.floorDiv((int) Math.ceil(key.minU() + 128.0) + 1, 16);
		int cz0 = Math.floorDiv((int) Math.floor(Projection.zAt(minV - 1, missingTop)), 16);
		int cz1 = Math.floorDiv((int) Math.ceil(Projection.zAt(maxV + 1, startY)), 16);
		int[][] tall = new int[cx1 - cx0 + 1][];
		for (int cx = cx0; cx <= cx1; cx++) {
			IntArrayList column = new IntArrayList();
			// Descending chunkZ: with positive sin and cos a ray's height grows with z, so this is
			// the order in which a descending ray meets the chunks.
			for (int cz = cz1; cz >= cz0; cz--) {
				ChunkSnapshot chunk = source.chunk(cx, cz);
				if (chunk == null || chunk.maxY < ORDINARY_TOP) continue;
				column.add(cz);
				column.add(chunk.firstSectionFrom(ORDINARY_TOP));
				column.add(chunk.maxY + 1);
				column.add(chunk.lastSectionTopBelow(ORDINARY_TOP));
			}
			tall[cx - cx0] = column.toIntArray();
		}
		return new TallChunks(missingTop, cx0, tall);
	}

	/** Whether any chunk around the tile rises past the ordinary top. */
	boolean any() {
		for (int[] column : tall) if (column.length > 0) return true;
		return false;
	}

	/** The height a ray at column {@code x} and screen row {@code v} starts from: the top of
	 *  the first tall chunk whose z-span it crosses, else {@link #missingTop}. */
	int rayStart(int x, double v, double sin, double cos) {
		// x must lie in the chunk columns found by around, one block past the tile on each side.
		int[] chunks = tall[(x >> 4) - firstChunkX];
		for (int i = 0; i < chunks.length; i += 4) {
			// Heights at which the ray crosses the chunk's north and south edges.
			double northEdge = ((chunks[i] << 4) * sin - v) / cos;
			// Height along the ray at z is (z·sin − v) / cos. With sin 0.6, cos 0.8, v 0 and chunk
			// 2, that gives 24 at the north edge and 36 at the south edge.
			double southEdge = ((chunks[i] + 1 << 4) * sin - v) / cos;
			if (northEdge < chunks[i + 2] && southEdge > chunks[i + 1])
				return Math.max(missingTop, Math.min(chunks[i + 2], (int) Math.ceil(southEdge)));
			// The ray is below the tall part but under the chunk's last section top below 320:
			// start there and look no further north.
			if (northEdge < chunks[i + 3])
				return Math.max(missingTop, Math.min(chunks[i + 3], (int) Math.ceil(southEdge)));
		}
		return missingTop;
	}
}
