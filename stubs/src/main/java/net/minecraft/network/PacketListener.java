// Stand-in for the host class net.minecraft.network.PacketListener.
package net.minecraft.network;

/** What handles the packets of one side of a connection. */
public interface PacketListener {
}
