// Stand-in for MineColonies' com.minecolonies.api.colony.claim.IChunkClaimData: which colony owns a chunk.
package com.minecolonies.api.colony.claim;

public interface IChunkClaimData {
    int getOwningColony();
}
