package dev.selvevel.mixin;

import dev.selvevel.XaeroChannels;

import net.minecraft.class_2658;
import net.minecraft.class_8705;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Queues peeked Xaero messages for the listener when the packet is handled. */
@Mixin(class_2658.class)
public abstract class CustomPayloadPacketMixin {
    @Inject(method = "method_53024(Lnet/minecraft/class_8705;)V", at = @At("HEAD")) // ClientboundCustomPayloadPacket#handle
    private void selvevel$queuePeeked(class_8705 listener, CallbackInfo ci) {
        // At HEAD, this payload's peeked messages are queued for the listener before vanilla
        // handling of the packet starts.
        XaeroChannels.queuePeeked(((class_2658) (Object) this).comp_1646(), listener);
    }
}
