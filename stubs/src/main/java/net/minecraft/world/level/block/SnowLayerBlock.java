// Stand-in for the host class net.minecraft.world.level.block.SnowLayerBlock.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;

    public SnowLayerBlock(Properties properties) {
        // Sets no default state, unlike the game, whose default is one layer.
        super(properties);
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(LAYERS);
    }
}
