// Stand-in for the host class net.minecraft.world.level.block.LiquidBlock.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    public LiquidBlock(Fluid fluid, Properties properties) {
        super(properties.liquid(fluid));
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(LEVEL);
    }
}
