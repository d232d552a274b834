// Stand-in for Copycats+'s copycat slab (the other mod): a double slab whose halves wear a material each.
package com.copycatsplus.copycats.content.copycat.slab;

import com.copycatsplus.copycats.foundation.copycat.multistate.IMultiStateCopycatBlock;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The parts "bottom" and "top", the top one a block above. */
public class CopycatSlabBlock extends Block implements EntityBlock, IMultiStateCopycatBlock {
    public static final List<String> PARTS = List.of("bottom", "top");

    public CopycatSlabBlock(Properties properties) {
        super(properties.blockEntity());
    }

    @Override
    public boolean partExists(BlockState state, String part) {
        return PARTS.contains(part);
    }

    @Override
    public Vec3i getVectorFromProperty(BlockState state, String part) {
        return new Vec3i(0, PARTS.indexOf(part), 0);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MultiStateCopycatBlockEntity(pos, state);
    }
}
