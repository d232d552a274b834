// Stand-in for the host class net.minecraft.client.renderer.block.FluidStateModelSet.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * Each fluid's model: a still sprite of one plain colour, the map colour of the fluid's block (grey when
 * the block has a tint source, which then gives the colour).
 */
public class FluidStateModelSet {
    private final TextureAtlas atlas;
    private final BlockColors colors;
    private final Map<Fluid, FluidModel> models = new HashMap<>();

    public FluidStateModelSet(TextureAtlas atlas, BlockColors colors) {
        this.atlas = atlas;
        this.colors = colors;
    }

    public synchronized FluidModel get(FluidState fluid) {
        return models.computeIfAbsent(fluid.getType(), type -> make(fluid));
    }

    /**
     * Unlike the game, which takes a fluid's still sprite from its loaded textures, this stub
     * paints a 16 x 16 sprite from the map colour of the fluid's block and adds it to the atlas
     * under block/<fluid>_still.
     */
    private FluidModel make(FluidState fluid) {
        BlockState block = fluid.createLegacyBlock();
        var tint = colors.getTintSource(block, 0);
        int color = block.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        if (tint != null) {
            int level = Math.max(color >> 16 & 0xFF, Math.max(color >> 8 & 0xFF, color & 0xFF));
            color = level << 16 | level << 8 | level;
        }
        Identifier key = BuiltInRegistries.FLUID.getKey(fluid.getType());
        Identifier name = (key == null ? Identifier.withDefaultNamespace("fluid") : key).withPrefix("block/").withSuffix("_still");
        return new FluidModel(new Material(BlockStateModelSet.plainSprite(atlas, name, color)), tint);
    }
}
