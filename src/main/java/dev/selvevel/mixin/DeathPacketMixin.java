/*
 * Hooks the client's handling of the combat-kill packet and, once the game's own handling has run,
 * passes the local player to Waypoints.died when the packet names that player.
 */
package dev.selvevel.mixin;

import dev.selvevel.waypoint.Waypoints;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the waypoints the instant the local player dies.
 */
@Mixin(ClientPacketListener.class)
public abstract class DeathPacketMixin {

    /**
     * TAIL injects at the method's final return, so the game's death handling has already run.
     */
    @Inject(method = "handlePlayerCombatKill", at = @At("TAIL"))
    private void selvevel$onDeath(ClientboundPlayerCombatKillPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // The null check guards getId when no local player exists, and the id match ignores
        // packets naming any other player.
        if (mc.player != null && packet.playerId() == mc.player.getId()) {
            Waypoints.died(mc.player);
        }
    }
}
