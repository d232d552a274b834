// Stand-in for Open Parties and Claims' xaero.pac.client.claims.api.IClientRegionClaimsAPI: a 32 by 32 chunk region of the client's claims.
package xaero.pac.client.claims.api;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

public interface IClientRegionClaimsAPI {
    int getX();

    int getZ();

    IPlayerChunkClaimAPI get(int x, int z);
}
