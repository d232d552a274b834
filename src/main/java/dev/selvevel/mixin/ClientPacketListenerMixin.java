/*
 * Hooks three client packet handlers. After light data is applied or block entity data is handled,
 * the current client level and the packet's coordinates or block position go to MapSession. System
 * and disguised chat messages pass through WaypointShare before the chat listener gets them, and
 * overlay system messages are left unchanged.
 */
package dev.selvevel.mixin;

import dev.selvevel.MapSession;
import dev.selvevel.waypoint.WaypointShare;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Connects server packets to local rebakes.
 */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {
    /**
     * Runs after applyLightData finishes, and hands MapSession the x and z that the handler
     * received.
     */
    @Inject(method = "applyLightData", at = @At("TAIL"))
    private void selvevel$onLightApplied(int x, int z, ClientboundLightUpdatePacketData data, boolean trustEdges, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With no client level loaded there is nothing for MapSession to update, so the notice is
        // dropped.
        if (mc.level != null) {
            MapSession.lightUpdated(mc.level, x, z);
        }
    }

    /**
     * Runs after the vanilla handler, so any change it makes to the block entity is already in
     * place.
     */
    @Inject(method = "handleBlockEntityData", at = @At("TAIL"))
    private void selvevel$onBlockEntityData(ClientboundBlockEntityDataPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) {
            // The block position is read from the packet itself, not from any block entity lookup.
            MapSession.blockEntityChanged(mc.level, packet.getPos());
        }
    }

    /** Give shared waypoints in chat a clickable add link; overlay messages are left alone. */
    @ModifyArg(method = "handleSystemChat", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/chat/ChatListener;handleSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"), index = 0)
    private Component selvevel$linkSharedWaypoint(Component message, boolean overlay) {
        // Index 0 targets the message argument, and the second handler parameter receives the
        // overlay flag of the same call. Overlay messages therefore keep their original component,
        // and all other system messages go through WaypointShare.
        return overlay ? message : WaypointShare.withAddLinkOnArrival(message);
    }

    @ModifyArg(method = "handleDisguisedChat", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/chat/ChatListener;handleDisguisedChatMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/ChatType$Bound;)V"), index = 0)
    private Component selvevel$linkSharedWaypointSaid(Component message) {
        // The disguised chat call has no overlay flag, so every message is passed through
        // WaypointShare.
        return WaypointShare.withAddLinkOnArrival(message);
    }
}
