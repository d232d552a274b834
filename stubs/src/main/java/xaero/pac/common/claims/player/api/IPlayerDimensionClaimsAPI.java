// Stand-in for Open Parties and Claims' xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI: a player's claims in a dimension.
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;

public interface IPlayerDimensionClaimsAPI {
    Stream<IPlayerClaimPosListAPI> getStream();
}
