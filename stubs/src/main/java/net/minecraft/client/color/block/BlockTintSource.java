// Stand-in for the host class net.minecraft.client.color.block.BlockTintSource.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.state.BlockState;

/** The tint of a block's tinted faces: a colour out of the world, and one at a place in a level. */
public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return color(state);
    }

    /** A tint that asks the level's biome through the resolver, and gives fallback out of the world. */
    static BlockTintSource biome(ColorResolver resolver, int fallback) {
        return new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                return fallback;
            }

            @Override
            public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
                return level.getBlockTint(pos, resolver);
            }
        };
    }
}
