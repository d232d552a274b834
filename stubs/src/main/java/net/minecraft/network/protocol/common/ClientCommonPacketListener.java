// Stand-in for the host class net.minecraft.network.protocol.common.ClientCommonPacketListener.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

/** The client's handler of the packets every phase of a connection may carry. */
public interface ClientCommonPacketListener extends PacketListener {
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);
}
