// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundAddEntityPacket.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/** Tells the client of an entity it should show: what and where, with the entity's extra spawn data. */
public record ClientboundAddEntityPacket(UUID uuid, EntityType<?> getType, double x, double y, double z, float yRot,
        CompoundTag spawnData) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundAddEntityPacket> type() {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("add_entity"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleAddEntity(this);
    }
}
