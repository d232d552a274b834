// Stand-in for FTB Chunks' dev.ftb.mods.ftbchunks.api.FTBChunksAPI: the way in to its claims.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbchunks.FTBChunks;

public final class FTBChunksAPI {
    private FTBChunksAPI() {
    }

    public static API api() {
        return FTBChunks.API;
    }

    public interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }
}
