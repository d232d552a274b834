/*
 * A fake world that records which biome colour resolver a tint lookup asks for, and otherwise
 * answers with air, no fluid, no block entities and no light. getBlockTint keeps only the first
 * resolver after reset, so reset must come before each probe and asked, askedForBiome or kind are
 * read afterwards.
 */
package dev.selvevel.bake;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/** Remembers which biome resolver a block asks for a tint with. */
final class TintProbe implements BlockAndTintGetter {
    /**
     * The first resolver passed to getBlockTint since the last reset, or null when none was.
     */
    private @Nullable ColorResolver asked;

    void reset() {
        asked = null;
    }

    boolean askedForBiome() {
        return asked != null;
    }

    @Nullable ColorResolver asked() {
        return asked;
    }

    /** The tint kind of the resolver asked for, 0 when none or an unknown one was. */
    byte kind() {
        ColorResolver resolver = asked;
        // Resolvers are matched by identity, so a different instance that gives the same colours
        // still counts as unknown and yields 0.
        if (resolver == BiomeColors.GRASS_COLOR_RESOLVER) {
            return 1;
        }
        if (resolver == BiomeColors.FOLIAGE_COLOR_RESOLVER) {
            return 2;
        }
        // Both the vanilla water resolver and the one from BiomeTints give 4.
        if (resolver == BiomeColors.WATER_COLOR_RESOLVER || resolver == BiomeTints.water()) {
            return 4;
        }
        return 0;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // Later calls in the same probe leave the first resolver in place.
        if (asked == null) {
            asked = resolver;
        }
        // -1 has every bit set, which as an ARGB int is opaque white.
        return -1;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return LevelLightEngine.EMPTY;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        return 1;
    }
}
