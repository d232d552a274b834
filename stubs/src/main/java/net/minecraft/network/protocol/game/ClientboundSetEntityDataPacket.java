// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** An entity's synced data; the stand-in carries the one value the mod reads, where it sleeps. */
public record ClientboundSetEntityDataPacket(int id, Optional<BlockPos> sleepingPos) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundSetEntityDataPacket> type() {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_entity_data"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleSetEntityData(this);
    }
}
