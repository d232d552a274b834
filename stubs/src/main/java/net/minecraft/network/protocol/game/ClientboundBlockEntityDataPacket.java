// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Tells the client a block entity's data: where it stands and its tag. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet<ClientPacketListener> {
    /** The block entity's update tag, as block entities that sync their data return from getUpdatePacket. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getUpdateTag());
    }

    public BlockPos getPos() {
        return pos;
    }

    @Override
    public PacketType<ClientboundBlockEntityDataPacket> type() {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("block_entity_data"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleBlockEntityData(this);
    }
}
