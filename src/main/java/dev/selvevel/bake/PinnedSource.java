package dev.selvevel.bake;

import dev.selvevel.data.ChunkSnapshot;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** A memo over one live source, so a pass reads each chunk and each top only once. */
public final class PinnedSource implements ChunkSource {
	private final ChunkSource live;
	/**
	 * These are plain HashMaps that are never cleared, so use an instance from one thread and for
	 * one pass.
	 */
	private final Map<Long, @Nullable ChunkSnapshot> chunks = new HashMap<>();
	private final Map<Top, Integer> tops = new HashMap<>();
	private final int topY;

	private record Top(int chunkX, int chunkZ, int ceiling) {}

	public PinnedSource(ChunkSource live) {
		this.live = live;
		this.topY = live.topY();
	}

	/** The snapshot for a chunk, memoized; a {@code null} answer is memoized too. */
	@Override
	public @Nullable ChunkSnapshot chunk(int chunkX, int chunkZ) {
		// The mask stops a negative chunkZ from sign-extending over chunkX; unmasked, chunkZ = -1
		// would give the same key for every chunkX.
		long key = (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
		// Uses containsKey so that a memoized null still counts as answered.
		if (chunks.containsKey(key)) return chunks.get(key);
		ChunkSnapshot chunk = live.chunk(chunkX, chunkZ);
		chunks.put(key, chunk);
		return chunk;
	}

	@Override
	public int topBelow(int chunkX, int chunkZ, int ceiling) {
		return tops.computeIfAbsent(new Top(chunkX, chunkZ, ceiling), top -> live.topBelow(chunkX, chunkZ, ceiling));
	}

	// topY is captured once; the rest delegates to the live source.
	@Override
	public int minY() { return live.minY(); }
	@Override
	public int maxY() { return live.maxY(); }
	@Override
	public int topY() { return topY; }
	@Override
	public int roof() { return live.roof(); }
	@Override
	public boolean depthCaves() { return live.depthCaves(); }
	@Override
	public boolean isSeen(int x, int y, int z) { return live.isSeen(x, y, z); }
}
