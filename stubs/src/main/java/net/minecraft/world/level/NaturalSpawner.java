// Stand-in for the host class net.minecraft.world.level.NaturalSpawner.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class NaturalSpawner {
    private NaturalSpawner() {
    }

    /** A mob can stand in a block that has no collision, holds no fluid and is not a light-giving block. */
    public static boolean isValidEmptySpawnBlock(BlockGetter level, BlockPos pos, BlockState state, FluidState fluid, EntityType<?> type) {
        return !state.getBlock().properties().hasCollision() && fluid.isEmpty() && state.getLightEmission() == 0;
    }
}
