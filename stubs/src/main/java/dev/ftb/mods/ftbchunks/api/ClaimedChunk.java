// Stand-in for FTB Chunks' dev.ftb.mods.ftbchunks.api.ClaimedChunk: one chunk a team claimed.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public interface ClaimedChunk {
    ChunkDimPos getPos();

    ChunkTeamData getTeamData();

    boolean isForceLoaded();
}
