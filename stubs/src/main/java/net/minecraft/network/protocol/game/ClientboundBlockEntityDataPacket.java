// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Tells the client a block entity's data: where it stands and its tag. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
    /** The block entity's update tag, as block entities that sync their data return from getUpdatePacket. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getUpdateTag());
    }

    public BlockPos getPos() {
        return pos;
    }
}
