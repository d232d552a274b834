// Stand-in for FTB Chunks' dev.ftb.mods.ftbchunks.client.map.UpdateChunkFromServerTask: a chunk's claim the
// server sent, put on the client map.
package dev.ftb.mods.ftbchunks.client.map;

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public final class UpdateChunkFromServerTask {
    private final MapDimension dimension;
    private final SingleChunk info;
    private final @Nullable UUID teamId;
    private final Map<Long, UUID> claims; // the client map's claims of this dimension

    /** A chunk as the server sends it. */
    public record SingleChunk(int x, int z, boolean forceLoaded) {
    }

    public UpdateChunkFromServerTask(MapDimension dimension, SingleChunk info, @Nullable UUID teamId, Map<Long, UUID> claims) {
        this.dimension = dimension;
        this.info = info;
        this.teamId = teamId;
        this.claims = claims;
    }

    public void runMapTask() {
        long at = (long) info.x() << 32 | info.z() & 0xFFFFFFFFL;
        if (teamId == null) claims.remove(at);
        else claims.put(at, teamId);
    }
}
