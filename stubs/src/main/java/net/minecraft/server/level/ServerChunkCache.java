// Stand-in for the host class net.minecraft.server.level.ServerChunkCache.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.world.level.chunk.ChunkSource;

/** A server level's loaded chunks, with the chunk map that saves them. */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level, Path regionFolder) {
        super(level);
        this.chunkMap = new ChunkMap(level, regionFolder);
    }

    /** Writes the loaded chunks that changed since their last save; with {@code flush}, every one. */
    public void save(boolean flush) {
        chunkMap.saveAllChunks(flush);
    }
}
