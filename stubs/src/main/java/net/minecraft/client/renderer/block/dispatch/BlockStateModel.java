// Stand-in for the host class net.minecraft.client.renderer.block.dispatch.BlockStateModel.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.Material;
import net.minecraft.util.RandomSource;

/** A block state's model: its parts and its particle texture. */
public record BlockStateModel(List<BlockStateModelPart> parts, Material particleMaterial) {

    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }
}
