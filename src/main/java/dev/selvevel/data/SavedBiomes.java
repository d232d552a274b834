package dev.selvevel.data;

import dev.selvevel.Selvevel;
import dev.selvevel.mixin.ChunkMapInvoker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.jspecify.annotations.Nullable;

/** Reads the biomes kept in the saved chunks of the running singleplayer world. */
public final class SavedBiomes {
	/** The most chunk reads kept; past it, the least recently used go. */
	private static final int KEPT = 256;
	/** How long to wait on a chunk that could not be read before trying it again. */
	private static final long ASK_AGAIN_NANOS = 10_000_000_000L;
	private final ClientLevel level;
	private final IntegratedServer server;
	private final ServerLevel serverLevel;
	private final ChunkMap chunkMap;
	private final ChunkTags tags;

	/** One chunk's biome read. */
	private static final class Read {
		/** The biome container per vertical section; {@code null} where there is nothing. */
		@Nullable PalettedContainerRO<Holder<Biome>> @Nullable [] sections;
		/**
		 * Stays true until the client thread stores the result. While it holds, no second read is
		 * started.
		 */
		boolean reading = true;
		/** When the read was asked, so a failed chunk is tried again later. */
		long asked = System.nanoTime();
	}

	/** The chunks read, in access order; past {@link #KEPT}, the oldest go. */
	private final Map<Long, Read> chunks = new LinkedHashMap<>(KEPT, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, Read> eldest) {
			return size() > KEPT;
		}
	};

	private SavedBiomes(ClientLevel level, IntegratedServer server, ServerLevel serverLevel) {
		this.level = level;
		this.server = server;
		this.serverLevel = serverLevel;
		this.chunkMap = serverLevel.getChunkSource().chunkMap;
		this.tags = new ChunkTags(level, false);
	}

	/** The saved biomes of the singleplayer world behind that level, or {@code null}. */
	public static @Nullable SavedBiomes open(ClientLevel level) {
		IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
		ServerLevel serverLevel = server == null ? null : server.getLevel(level.dimension());
		return serverLevel == null ? null : new SavedBiomes(level, server, serverLevel);
	}

	/** The level this reads biomes for. */
	public ClientLevel level() {
		return level;
	}

	/**
	 * The biome at that position, blended over the saved cells like the game's own
	 * biome blending, or {@code null} where the server is gone or the cells are not read yet.
	 */
	public @Nullable Holder<Biome> at(BlockPos pos) {
		// Null once the server stops or swaps this dimension's level.
		if (!server.isRunning() || server.getLevel(level.dimension()) != serverLevel) return null;
		// A cell per four blocks, offset by two as the blending samples its neighbors.
		int cellX = pos.getX() - 2 >> 2;
		int cellY = pos.getY() - 2 >> 2;
		int cellZ = pos.getZ() - 2 >> 2;
		// Ask for every chunk the eight cells need before checking any, so their reads run together.
		boolean known = true;
		// The cells cellX and cellX+1 can fall in one chunk or two, so 1 to 4 chunks are asked
		// for.
		for (int chunkX = cellX >> 2; chunkX <= (cellX + 1) >> 2; chunkX++) {
			for (int chunkZ = cellZ >> 2; chunkZ <= (cellZ + 1) >> 2; chunkZ++) {
				known &= sections(chunkX, chunkZ) != null;
			}
		}
		if (!known) return null;
		// If any one of the eight cells cannot be had, the blend is not whole.
		for (int i = 0; i < 8; i++) {
			// Bit 0 of i picks the x offset, bit 1 the y offset and bit 2 the z offset.
			if (cell(cellX + (i & 1), cellY + (i >> 1 & 1), cellZ + (i >> 2)) == null) return null;
		}
		// The eight checks above are what keep requireNonNull from throwing.
		BiomeManager folds = level.getBiomeManager().withDifferentSource((x, y, z) -> Objects.requireNonNull(cell(x, y, z)));
		return folds.getBiome(pos);
	}

	/** The biome of one cell, or {@code null} where it cannot be had yet. */
	private @Nullable Holder<Biome> cell(int quartX, int quartY, int quartZ) {
		Read entry = chunks.get(ChunkSnapshot.key(quartX >> 2, quartZ >> 2));
		PalettedContainerRO<Holder<Biome>>[] sections = entry == null ? null : entry.sections;
		if (sections == null) return null;
		// Clamped to the sections the chunk has.
		int minQuart = level.getMinSectionY() << 2;
		// For example, a min section of -4 with 24 sections clamps to quarts -16..79.
		int y = Mth.clamp(quartY, minQuart, minQuart + (sections.length << 2) - 1);
		PalettedContainerRO<Holder<Biome>> section = sections[(y >> 2) - level.getMinSectionY()];
		return section == null ? null : section.get(quartX & 3, y & 3, quartZ & 3);
	}

	/** The biome sections of one chunk, read at need; {@code null} where not read. */
	private @Nullable PalettedContainerRO<Holder<Biome>> @Nullable [] sections(int chunkX, int chunkZ) {
		long key = ChunkSnapshot.key(chunkX, chunkZ);
		var known = chunks.get(key);
		// A finished read that found nothing is asked again only after ten seconds. Otherwise the
		// kept answer, possibly still null, is returned.
		if (known != null && (known.reading || known.sections != null || System.nanoTime() - known.asked < ASK_AGAIN_NANOS)) return known.sections;
		Read entry = new Read();
		// Stored before the read starts, so repeat asks while it runs reuse this entry.
		chunks.put(key, entry);
		ChunkPos pos = new ChunkPos(chunkX, chunkZ);
		// The read and parse run off this thread. Only the final store runs on the client thread,
		// through the Minecraft executor.
		chunkMap.read(pos).thenApplyAsync(read -> {
			// Not saved.
			CompoundTag tag = read.orElse(null);
			if (tag == null) return null;
			// The read is raw, so bring older data up to date first.
			tag = ((ChunkMapInvoker) chunkMap).selvevel$upgrade(tag);
			// No biomes saved for this chunk.
			if (!ChunkTags.hasBiomes(tag)) return null;
			PalettedContainerRO<Holder<Biome>>[] sections = tags.biomes(tag);
			// A chunk whose sections are all null counts as having no biomes, so it is retried
			// later.
			for (PalettedContainerRO<Holder<Biome>> section : sections) {
				if (section != null) return sections;
			}
			return null;
		}).exceptionally(t -> {
			// A bad read is logged and the chunk left without biomes.
			Selvevel.LOGGER.warn("Couldn't read the biomes of saved chunk {}", pos, t);
			return null;
		}).thenAcceptAsync(sections -> {
			entry.sections = sections;
			entry.reading = false;
		}, Minecraft.getInstance());
		// The first ask always returns null; a later call sees the result.
		return null;
	}
}
