// Stand-in for the host class net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The payload types one direction of play knows, each with its codec. A payload crosses in process by
 * being written with its codec and read back, so an unregistered type fails as it would on a wire.
 */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");

    private final String direction;
    private final Map<Identifier, StreamCodec<?, ?>> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + direction);
        }
    }

    /**
     * The payload as the other side reads it: written with the game's payload codec (its channel, then the
     * payload by the channel's registered codec) and read back.
     */
    public CustomPacketPayload carry(CustomPacketPayload payload) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = CustomPacketPayload.codec(this::codec);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @SuppressWarnings("unchecked")
    private synchronized StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec(Identifier id) {
        return (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
    }
}
