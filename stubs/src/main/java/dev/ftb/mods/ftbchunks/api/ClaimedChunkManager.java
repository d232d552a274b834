// Stand-in for FTB Chunks' dev.ftb.mods.ftbchunks.api.ClaimedChunkManager: the server's claimed chunks.
package dev.ftb.mods.ftbchunks.api;

import java.util.Collection;

public interface ClaimedChunkManager {
    Collection<? extends ClaimedChunk> getAllClaimedChunks();
}
