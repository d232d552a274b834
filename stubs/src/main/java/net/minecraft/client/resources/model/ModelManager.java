// Stand-in for the host class net.minecraft.client.resources.model.ModelManager.
package net.minecraft.client.resources.model;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

/** The block and fluid models over the block atlas, which it registers with the texture manager; a reload makes new sets. */
public class ModelManager {
    private final TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final BlockColors colors;
    private BlockStateModelSet blockModels;
    private FluidStateModelSet fluidModels;

    public ModelManager(TextureManager textures, BlockColors colors) {
        this.colors = colors;
        textures.register(atlas.location(), atlas);
        reload();
    }

    public void reload() {
        blockModels = new BlockStateModelSet(atlas, colors);
        fluidModels = new FluidStateModelSet(atlas, colors);
    }

    public TextureAtlas getBlockAtlas() {
        return atlas;
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return blockModels;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidModels;
    }
}
