// Stand-in for the host class net.minecraft.world.level.block.AbstractBedBlock.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class AbstractBedBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public AbstractBedBlock(Properties properties) {
        super(properties.noOcclusion());
    }

    @Override
    protected List<Property<?>> stateProperties() {
        return List.of(FACING);
    }

    /** What a bed may do in this level: its dimension type says. */
    public BedRule getBedRule(Level level, BlockPos pos) {
        return level.dimensionType().bedRule();
    }
}
