// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

/** The light of a chunk column that the server sends: which sections have sky and block light. */
public record ClientboundLightUpdatePacketData(BitSet skyYMask, BitSet blockYMask) {
}
