// Stand-in for Open Parties and Claims' xaero.pac.common.claims.tracker.api.IClaimsManagerListenerAPI: told of claim changes.
package xaero.pac.common.claims.tracker.api;

import net.minecraft.resources.Identifier;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public interface IClaimsManagerListenerAPI {
    void onWholeRegionChange(Identifier dimension, int regionX, int regionZ);

    void onChunkChange(Identifier dimension, int chunkX, int chunkZ, IPlayerChunkClaimAPI claim);

    void onDimensionChange(Identifier dimension);
}
