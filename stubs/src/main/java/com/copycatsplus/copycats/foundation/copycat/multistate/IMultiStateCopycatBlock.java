// Stand-in for Copycats+'s multi-state copycat block (the other mod): its parts and where each sits.
package com.copycatsplus.copycats.foundation.copycat.multistate;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

public interface IMultiStateCopycatBlock {
    /** Whether the block in this state has the part. */
    boolean partExists(BlockState state, String part);

    /** The part's place within the block. */
    Vec3i getVectorFromProperty(BlockState state, String part);
}
