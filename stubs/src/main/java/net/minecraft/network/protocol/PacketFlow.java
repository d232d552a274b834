// Stand-in for the host class net.minecraft.network.protocol.PacketFlow.
package net.minecraft.network.protocol;

/** Which way a packet goes. */
public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
