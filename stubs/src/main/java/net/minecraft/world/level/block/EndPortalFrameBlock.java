// Stand-in for the host class net.minecraft.world.level.block.EndPortalFrameBlock.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class EndPortalFrameBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty HAS_EYE = BlockStateProperties.EYE;

    public EndPortalFrameBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(HAS_EYE, false));
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(FACING, HAS_EYE);
    }
}
