// Stand-in for the host class net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * The server's payload receivers, and the one in-process client connection: the host names the
 * player whose client is this process's client with {@link #connect} when it joins.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile ServerPlayer connected;

    private ServerPlayNetworking() {
    }

    public static void connect(ServerPlayer player) {
        connected = player;
    }

    public static void disconnect() {
        connected = null;
    }

    /** The player whose client is connected in process, or null. */
    public static ServerPlayer connected() {
        return connected;
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean receives(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** Whether this player's client has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != null && player == connected && ClientPlayNetworking.receives(type.id());
    }

    public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return canSend(handler.player, type);
    }

    /** Sends to that player's client; players without a client in this process get nothing. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player != null && player == connected) ClientPlayNetworking.fromServer(payload);
    }

    /** Hands a payload the client sent to this side's receiver; one nobody receives is dropped. */
    @SuppressWarnings("unchecked")
    public static void fromClient(CustomPacketPayload payload) {
        ServerPlayer player = connected;
        if (player == null) return;
        CustomPacketPayload read = PayloadTypeRegistry.serverboundPlay().carry(payload);
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(read.type().id());
        if (handler != null) handler.receive(read, new Context(player, p -> send(player, p)));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, PacketSender responseSender) {
    }
}
