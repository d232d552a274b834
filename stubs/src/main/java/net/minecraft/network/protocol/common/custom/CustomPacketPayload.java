// Stand-in for the host class net.minecraft.network.protocol.common.custom.CustomPacketPayload.
package net.minecraft.network.protocol.common.custom;

import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A mod's message on its own channel; its type names the channel. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    /**
     * The codec of payloads on the wire: the channel id, then the payload as that channel's codec
     * writes it. {@code codecs} gives the codec of a channel, or null for one nobody registered.
     */
    static <B extends FriendlyByteBuf> StreamCodec<B, CustomPacketPayload> codec(
            Function<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs) {
        return new StreamCodec<>() {
            @Override
            public CustomPacketPayload decode(B buf) {
                Identifier channel = buf.readIdentifier();
                return find(channel).decode(buf);
            }

            @Override
            public void encode(B buf, CustomPacketPayload payload) {
                buf.writeIdentifier(payload.type().id());
                find(payload.type().id()).encode(buf, payload);
            }

            @SuppressWarnings("unchecked")
            private StreamCodec<B, CustomPacketPayload> find(Identifier channel) {
                var codec = codecs.apply(channel);
                if (codec == null) throw new IllegalArgumentException("No codec for payload channel " + channel);
                return (StreamCodec<B, CustomPacketPayload>) codec;
            }
        };
    }
}
