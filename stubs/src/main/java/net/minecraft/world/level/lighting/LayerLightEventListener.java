// Stand-in for the host class net.minecraft.world.level.lighting.LayerLightEventListener.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/** One light layer's stored sections. */
public interface LayerLightEventListener {
    @Nullable DataLayer getDataLayerData(SectionPos pos);

    int getLightValue(BlockPos pos);
}
