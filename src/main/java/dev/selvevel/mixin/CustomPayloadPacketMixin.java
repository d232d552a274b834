/*
 * When a clientbound custom payload packet is handled, its payload and the receiving listener go
 * to XaeroChannels.queuePeeked before vanilla handling starts.
 */
package dev.selvevel.mixin;

import dev.selvevel.XaeroChannels;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Queues peeked Xaero messages for the listener when the packet is handled. */
@Mixin(ClientboundCustomPayloadPacket.class)
public abstract class CustomPayloadPacketMixin {
    @Inject(method = "handle(Lnet/minecraft/network/protocol/common/ClientCommonPacketListener;)V", at = @At("HEAD")) // ClientboundCustomPayloadPacket#handle
    private void selvevel$queuePeeked(ClientCommonPacketListener listener, CallbackInfo ci) {
        // This runs for every custom payload packet, not only Xaero ones. The payload is the one
        // the codec decoded, which the decode hook may already have paired with a peeked message.
        XaeroChannels.queuePeeked(((ClientboundCustomPayloadPacket) (Object) this).payload(), listener);
    }
}
