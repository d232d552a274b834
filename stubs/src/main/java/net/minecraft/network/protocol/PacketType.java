// Stand-in for the host class net.minecraft.network.protocol.PacketType.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

/** Names a kind of packet and the way it goes. */
public record PacketType<T extends Packet<?>>(PacketFlow flow, Identifier id) {
    @Override
    public String toString() {
        return flow.name().toLowerCase(java.util.Locale.ROOT) + "/" + id;
    }
}
