// Stand-in for Open Parties and Claims' xaero.pac.common.claims.player.api.IPlayerClaimPosListAPI: the chunks of one claim state in a dimension.
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;
import net.minecraft.world.level.ChunkPos;

public interface IPlayerClaimPosListAPI {
    IPlayerChunkClaimAPI getClaimState();

    Stream<ChunkPos> getStream();

    int getCount();
}
