// Stand-in for the host class net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/** Where a payload came from: on the server the player who sent it, on the client the local player. */
@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
