// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Tells the client that a block changed. */
public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
}
