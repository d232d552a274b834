// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** Tells the client a block entity's data: where it stands and its tag. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
    public BlockPos getPos() {
        return pos;
    }
}
