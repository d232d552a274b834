// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** Puts the player at a place and facing the server chose. */
public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundPlayerPositionPacket> type() {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_position"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
