// Stand-in for Open Parties and Claims' xaero.pac.client.claims.api.IClientClaimsManagerAPI: the claims the client was sent.
package xaero.pac.client.claims.api;

import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import xaero.pac.client.claims.player.api.IClientPlayerClaimInfoAPI;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.claims.tracker.api.IClaimsManagerTrackerAPI;

public interface IClientClaimsManagerAPI {
    IPlayerChunkClaimAPI get(Identifier dimension, int chunkX, int chunkZ);

    IClientDimensionClaimsManagerAPI getDimension(Identifier dimension);

    Stream<IClientDimensionClaimsManagerAPI> getDimensionStream();

    Component getFullName(IPlayerChunkClaimAPI claim, Identifier dimension, boolean parties);

    int getColor(IPlayerChunkClaimAPI claim, Identifier dimension);

    boolean isModeratorMode();

    IClientPlayerClaimInfoAPI getPlayerInfo(UUID player);

    IClaimsManagerTrackerAPI getTracker();
}
