// Stand-in for the host class net.minecraft.network.protocol.common.CommonPacketTypes.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public final class CommonPacketTypes {
    /**
     * Only one of the game's common packet types.
     */
    public static final PacketType<ClientboundCustomPayloadPacket> CLIENTBOUND_CUSTOM_PAYLOAD =
            new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("custom_payload"));

    private CommonPacketTypes() {
    }
}
