// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** A block that changed in a level the player is in. */
public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundBlockUpdatePacket> type() {
        // A new PacketType each call, unlike Minecraft's one shared constant; records still
        // compare equal.
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("block_update"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleBlockUpdate(this);
    }
}
