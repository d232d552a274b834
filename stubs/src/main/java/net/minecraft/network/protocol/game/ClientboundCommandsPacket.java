// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundCommandsPacket.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.RootCommandNode;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** The server's command tree, cut to the nodes the player may use. */
public record ClientboundCommandsPacket(RootCommandNode<?> root) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundCommandsPacket> type() {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("commands"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleCommands(this);
    }
}
