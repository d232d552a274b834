// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** What an entity now holds or wears in a slot. */
public record ClientboundSetEquipmentPacket(int entity, EquipmentSlot slot, ItemStack stack) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundSetEquipmentPacket> type() {
        // A new PacketType each call, unlike Minecraft's one shared constant; records still
        // compare equal.
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_equipment"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleSetEquipment(this);
    }
}
