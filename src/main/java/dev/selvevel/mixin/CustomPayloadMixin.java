/*
 * Hooks the custom payload stream codec in both directions. On decode, XaeroChannels.peek inspects
 * the buffer before the original decode runs, and any message it returns is paired with the
 * decoded payload. On encode, XaeroChannels.Message payloads are written as their type id followed
 * by XaeroChannels' own body, and vanilla encoding is skipped.
 */
package dev.selvevel.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.selvevel.XaeroChannels;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reads and writes Xaero channel messages in the custom payload codec. */
@Mixin(targets = "net.minecraft.network.protocol.common.custom.CustomPacketPayload$1")
public abstract class CustomPayloadMixin {
    /** Peek at the message before decoding consumes the buffer. */
    @WrapOperation(method = "decode", // CustomPacketPayload$1#decode
            at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/network/codec/StreamCodec;decode(Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object selvevel$peek(StreamCodec<Object, Object> codec, Object buf, Operation<Object> original,
                                @Local Identifier channel) {
        // Peek has to come first because the original decode consumes the buffer; channel is the
        // identifier local the codec has already read.
        XaeroChannels.Message pre = XaeroChannels.peek(channel, (ByteBuf) buf);
        Object payload = original.call(codec, buf);
        // A null result from peek leaves the payload without a pairing.
        if (pre != null) XaeroChannels.peeked(payload, pre);
        return payload;
    }

    /** Writes Xaero messages with their own encoder instead of the vanilla one. */
    @Inject(method = "encode(Lnet/minecraft/network/FriendlyByteBuf;Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V", // encode
            at = @At("HEAD"), cancellable = true)
    private void selvevel$write(FriendlyByteBuf buf, CustomPacketPayload payload, CallbackInfo ci) {
        if (payload instanceof XaeroChannels.Message msg) {
            // The id goes first, matching the identifier that decoding reads before the body.
            buf.writeIdentifier(msg.type().id());
            XaeroChannels.write(buf, msg);
            // Cancelling at HEAD skips the vanilla encoder, so the payload is not written a second
            // time.
            ci.cancel();
        }
    }
}
