// Stand-in for the host class net.minecraft.client.color.block.BlockColors.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/** The tint sources of each block, by tint index. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    /** Grass and leaves take the biome's grass and foliage colours, water the biome's water colour. */
    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        colors.register(List.of(BlockTintSource.biome(BiomeColors.GRASS_COLOR_RESOLVER, MapColor.GRASS.col)),
                Blocks.GRASS_BLOCK, Blocks.SHORT_GRASS);
        colors.register(List.of(BlockTintSource.biome(BiomeColors.FOLIAGE_COLOR_RESOLVER, MapColor.PLANT.col)),
                Blocks.OAK_LEAVES);
        colors.register(List.of(BlockTintSource.biome(BiomeColors.WATER_COLOR_RESOLVER, MapColor.WATER.col)),
                Blocks.WATER);
        return colors;
    }

    /** Sets the blocks' tint sources, the first for tint index 0 and so on. */
    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) {
            sources.put(block, List.copyOf(tints));
        }
    }

    public @Nullable BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> tints = sources.get(state.getBlock());
        return tints == null || index < 0 || index >= tints.size() ? null : tints.get(index);
    }
}
