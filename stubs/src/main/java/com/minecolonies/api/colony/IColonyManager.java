// Stand-in for MineColonies' com.minecolonies.api.colony.IColonyManager: the colonies and the chunks they claim.
package com.minecolonies.api.colony;

import com.minecolonies.MineColonies;
import com.minecolonies.api.colony.claim.IChunkClaimData;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public interface IColonyManager {
    /**
     * This always returns the one static manager. MineColonies gets it through its API instance.
     */
    static IColonyManager getInstance() {
        return MineColonies.MANAGER;
    }

    @Nullable IColonyView getColonyView(int id, ResourceKey<Level> dimension);

    Map<ChunkPos, IChunkClaimData> getClaimData(ResourceKey<Level> dimension);
}
