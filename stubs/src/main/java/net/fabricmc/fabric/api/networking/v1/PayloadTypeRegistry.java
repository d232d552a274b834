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
 * being written with its codec on the sending side and read back on the other, so an unregistered type
 * fails to be sent as it would on a wire, and one the other side has no type for is dropped.
 *
 * <p>Each side has its own types: what the mods in the client's mods folder register (in this one process
 * their parts for both sides run once) the client and the server know, and what the host registers while
 * it runs a part of a mod that only the dedicated server has, the server alone knows.
 */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static volatile boolean serverAlone;

    private final String direction;
    private final Map<Identifier, StreamCodec<?, ?>> codecs = new LinkedHashMap<>();
    private final Map<Identifier, StreamCodec<?, ?>> serverCodecs = new LinkedHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /** The host says whether what it runs now is a part of a mod that only the dedicated server has. */
    public static void serverAlone(boolean alone) {
        serverAlone = alone;
    }

    public synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (serverAlone && codecs.containsKey(type.id())
                || (serverAlone ? serverCodecs : codecs).putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + direction);
        }
    }

    /**
     * The payload as the other side reads it: written with the game's payload codec (its channel, then the
     * payload by the channel's registered codec) and read back; null when the other side has no type for it.
     */
    public CustomPacketPayload carry(CustomPacketPayload payload) {
        boolean toServer = this == SERVERBOUND;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        CustomPacketPayload.codec(id -> codec(id, !toServer)).encode(buf, payload);
        if (codec(payload.type().id(), toServer) == null) return null;
        return CustomPacketPayload.codec(id -> codec(id, toServer)).decode(buf);
    }

    @SuppressWarnings("unchecked")
    private synchronized StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec(Identifier id, boolean server) {
        StreamCodec<?, ?> codec = server ? serverCodecs.get(id) : null;
        return (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) (codec != null ? codec : codecs.get(id));
    }
}
