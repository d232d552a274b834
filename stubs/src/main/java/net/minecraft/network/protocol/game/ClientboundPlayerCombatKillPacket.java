// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** Tells the client that a player died: the dead player's entity id and the death message. */
public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<ClientPacketListener> {
    @Override
    public PacketType<ClientboundPlayerCombatKillPacket> type() {
        return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_combat_kill"));
    }

    @Override
    public void handle(ClientPacketListener listener) {
        listener.handlePlayerCombatKill(this);
    }
}
