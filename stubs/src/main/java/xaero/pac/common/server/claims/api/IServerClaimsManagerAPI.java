// Stand-in for Open Parties and Claims' xaero.pac.common.server.claims.api.IServerClaimsManagerAPI: the server's claims.
package xaero.pac.common.server.claims.api;

import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

public interface IServerClaimsManagerAPI {
    Stream<IServerPlayerClaimInfoAPI> getPlayerInfoStream();

    IServerPlayerClaimInfoAPI getPlayerInfo(UUID player);

    Component getFullName(IPlayerChunkClaimAPI claim, Identifier dimension, boolean parties);

    int getColor(IPlayerChunkClaimAPI claim, Identifier dimension);
}
