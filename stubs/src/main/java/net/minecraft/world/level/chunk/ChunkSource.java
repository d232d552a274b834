// Stand-in for the host class net.minecraft.world.level.chunk.ChunkSource.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/** A level's loaded chunks, by position, and its light. The host puts chunks in and takes them out. */
public class ChunkSource implements AutoCloseable {
    private final Level level;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final LevelLightEngine lightEngine;

    public ChunkSource(Level level) {
        this.level = level;
        this.lightEngine = new LevelLightEngine(true, level.dimensionType().hasSkyLight());
    }

    public Level getLevel() {
        return level;
    }

    /** A loaded chunk that has reached the status; the load flag is ignored, nothing is generated. */
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        return chunk != null && chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
    }

    public @Nullable LevelChunk getChunk(int x, int z, boolean load) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public @Nullable LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** Puts a chunk in, replacing any at its position. */
    public void addChunk(LevelChunk chunk) {
        chunk.setLoaded(true);
        chunks.put(chunk.getPos().toLong(), chunk);
    }

    public @Nullable LevelChunk removeChunk(int x, int z) {
        LevelChunk chunk = chunks.remove(ChunkPos.asLong(x, z));
        if (chunk != null) chunk.setLoaded(false);
        return chunk;
    }

    public List<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public void tick() {
    }

    @Override
    public void close() {
    }
}
