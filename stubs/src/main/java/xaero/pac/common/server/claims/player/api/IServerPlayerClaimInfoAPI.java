// Stand-in for Open Parties and Claims' xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI: a player's claims on the server, by dimension.
package xaero.pac.common.server.claims.player.api;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI;

public interface IServerPlayerClaimInfoAPI {
    UUID getPlayerId();

    Stream<Map.Entry<Identifier, IPlayerDimensionClaimsAPI>> getStream();

    String getPlayerUsername();

    String getClaimsName();

    String getClaimsName(int sub);

    Integer getClaimsColor();

    Integer getClaimsColor(int sub);
}
