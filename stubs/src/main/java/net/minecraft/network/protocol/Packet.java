// Stand-in for the host class net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message of the connection, handled by the listener of the side it reaches. */
public interface Packet<T extends PacketListener> {
    PacketType<? extends Packet<T>> type();

    void handle(T listener);
}
