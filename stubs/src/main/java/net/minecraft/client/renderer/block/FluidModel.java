// Stand-in for the host class net.minecraft.client.renderer.block.FluidModel.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.Material;

import org.jspecify.annotations.Nullable;

/** A fluid's still texture and its tint source, if it has one. */
public record FluidModel(Material stillMaterial, @Nullable BlockTintSource tintSource) {
}
