// Stand-in for the host class net.minecraft.world.level.LevelAccessor.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;

/** A world that can be read and written. */
public interface LevelAccessor extends BlockAndTintGetter {
    ChunkSource getChunkSource();

    RegistryAccess registryAccess();

    boolean isClientSide();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getGameTime();
}
