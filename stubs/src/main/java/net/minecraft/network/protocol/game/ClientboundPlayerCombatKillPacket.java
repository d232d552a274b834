// Stand-in for the host class net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Tells the client that a player died: the dead player's entity id and the death message. */
public record ClientboundPlayerCombatKillPacket(int playerId, Component message) {
}
