package dev.selvevel.data;

import dev.selvevel.bake.ChunkSource;
import dev.selvevel.waypoint.Portals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/** A chunk source that falls back to the world's saved chunks where the live one has none. */
public final class SavedChunkSource implements ChunkSource {
	/** How many saved chunk reads are kept in memory, more with a larger heap. */
	private static final int CACHED_SNAPSHOTS = Runtime.getRuntime().maxMemory() > 3L << 30 ? 1536 : 512;

	private final ChunkSource live;
	private final ChunkSave save;
	/** Which chunks, by their saved top, may be read. */
	private volatile Allowed allowed = (chunkX, chunkZ, top) -> true;
	/** Saved chunk reads kept for repeat asks, {@code null} on a miss; the least recently used go. */
	private final Map<Long, @Nullable ChunkSnapshot> snapshots = new LinkedHashMap<>(CACHED_SNAPSHOTS, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, @Nullable ChunkSnapshot> eldest) {
			return size() > CACHED_SNAPSHOTS;
		}
	};
	/** Told of the portals found in each saved chunk read, or {@code null}. */
	private final @Nullable Consumer<List<Portals.Spot>> portals;
	/** The blend radius every read builds with, or negative for the default. */
	private final int blendRadius;

	public SavedChunkSource(ChunkSource live, ChunkSave save, Consumer<List<Portals.Spot>> portals) {
		this(live, save, portals, -1);
	}

	/** A source reading with a set blend radius, looking for no portals. */
	public SavedChunkSource(ChunkSource live, ChunkSave save, int blendRadius) {
		this(live, save, null, blendRadius);
	}

	private SavedChunkSource(ChunkSource live, ChunkSave save, @Nullable Consumer<List<Portals.Spot>> portals, int blendRadius) {
		this.live = live;
		this.save = save;
		this.portals = portals;
		this.blendRadius = blendRadius;
	}

	@Override
	public @Nullable ChunkSnapshot chunk(int chunkX, int chunkZ) {
		ChunkSnapshot live = this.live.chunk(chunkX, chunkZ);
		// The live chunk always wins over the saved one.
		return live != null ? live : saved(chunkX, chunkZ);
	}

	/** Sets which saved chunks may be read, dropping the reads kept so far. */
	public synchronized void allow(Allowed allowed) {
		this.allowed = allowed;
		// Reads kept before could hold chunks the new filter turns away.
		snapshots.clear();
	}

	/** The read of the saved chunk at that position, or {@code null} where it is missing, unfinished or not allowed. */
	private synchronized @Nullable ChunkSnapshot saved(int chunkX, int chunkZ) {
		long key = ChunkSnapshot.key(chunkX, chunkZ);
		// Misses are kept as null values, so containsKey tells a kept miss from one never asked.
		if (snapshots.containsKey(key)) return snapshots.get(key);
		SavedChunk chunk = save.read(chunkX, chunkZ);
		ChunkSnapshot snapshot = null;
		// Chunks that are missing, unfinished or refused are kept as misses too. They are not read
		// again until allow, clear or eviction.
		if (chunk != null && chunk.finished() && allowed.test(chunkX, chunkZ, save.top(chunkX, chunkZ))) {
			// The saved neighbors too, for context at the chunk's edges.
			SavedChunk[] around = new SavedChunk[9];
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					around[(dx + 1) * 3 + dz + 1] = dx == 0 && dz == 0 ? chunk : save.read(chunkX + dx, chunkZ + dz);
				}
			}
			// A negative radius takes the default overload.
			snapshot = blendRadius < 0 ? ChunkSnapshot.fromSave(chunk, around, save.level()) : ChunkSnapshot.fromSave(chunk, around, save.level(), blendRadius);
			if (portals != null) {
				// Portals are reported on each fresh read, so a chunk dropped and read again
				// reports them again. The consumer runs while this lock is held.
				List<Portals.Spot> spots = Portals.find(snapshot, roof());
				if (!spots.isEmpty()) portals.accept(spots);
			}
		}
		snapshots.put(key, snapshot);
		return snapshot;
	}

	@Override
	public int topBelow(int chunkX, int chunkZ, int ceiling) {
		ChunkSnapshot live = this.live.chunk(chunkX, chunkZ);
		if (live != null) return live.topBelow(ceiling);
		int top;
		synchronized (this) {
			top = save.top(chunkX, chunkZ);
		}
		// Only a saved top at or above the ceiling needs the full chunk read. Otherwise the noted
		// top answers.
		if (top != Integer.MIN_VALUE && top >= ceiling) {
			ChunkSnapshot chunk = chunk(chunkX, chunkZ);
			return chunk == null ? Integer.MIN_VALUE : chunk.topBelow(ceiling);
		}
		// Unknown, or the saved top is already below the ceiling.
		return top == Integer.MIN_VALUE ? top : top + 1;
	}

	/** Forgets the noted tops of one region. */
	public synchronized void forgetTops(long region) {
		save.forgetTops(region);
	}

	/** Forgets every saved chunk read. */
	public synchronized void clear() {
		snapshots.clear();
		save.clear();
	}

	@Override
	public int minY() {
		return live.minY();
	}

	@Override
	public int maxY() {
		return live.maxY();
	}

	@Override
	public int topY() {
		return live.maxY();
	}

	@Override
	public int roof() {
		return live.roof();
	}

	@Override
	public boolean isSeen(int x, int y, int z) {
		return live.isSeen(x, y, z);
	}

	/** Which saved chunks may be read off the disk. */
	public interface Allowed {
		/** Whether a chunk with that noted top may be read. */
		boolean test(int chunkX, int chunkZ, int top);
	}
}
