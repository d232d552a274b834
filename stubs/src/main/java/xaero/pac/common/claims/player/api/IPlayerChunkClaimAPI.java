// Stand-in for Open Parties and Claims' xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI: a claim state: whose, which sub-claim, forceloadable.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public interface IPlayerChunkClaimAPI {
    UUID getPlayerId();

    int getSubConfigIndex();

    boolean isForceloadable();
}
