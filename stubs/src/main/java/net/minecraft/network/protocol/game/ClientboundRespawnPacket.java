// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundRespawnPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** The player is now in another level (after a death or a change of dimension). */
public record ClientboundRespawnPacket(ResourceKey<Level> dimension, DimensionType dimensionType) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundRespawnPacket> type() {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("respawn"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleRespawn(this);
    }
}
