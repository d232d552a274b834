// Stand-in for the host class net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The client's payload receivers. Client and integrated server run in one process: what the client
 * sends reaches the server's receiver at once (see {@link ServerPlayNetworking}), and back.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** False when a receiver for this type is already there. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(Identifier id) {
        return RECEIVERS.remove(id);
    }

    /** Whether the client has a receiver for this channel. */
    public static boolean receives(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** The channels the client has receivers for, which its connection tells the server about on joining. */
    public static Set<Identifier> receivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Whether the server this client is connected to has a receiver for this channel. */
    public static boolean canSend(Identifier id) {
        return ServerPlayNetworking.connected() != null && ServerPlayNetworking.receives(id);
    }

    public static void send(CustomPacketPayload payload) {
        if (ServerPlayNetworking.connected() == null) throw new IllegalStateException("Cannot send payloads when not in game");
        ServerPlayNetworking.fromClient(payload);
    }

    /**
     * A payload the server sent: read off the wire, its packet is handled by the client's connection; one
     * the client has no type for is dropped.
     */
    public static void fromServer(CustomPacketPayload payload) {
        CustomPacketPayload read = PayloadTypeRegistry.clientboundPlay().carry(payload);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && read != null) new ClientboundCustomPayloadPacket(read).handle(connection);
    }

    /** The connection hands a payload to this side's receiver; one nobody receives is dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        Minecraft client = Minecraft.getInstance();
        if (handler != null) handler.receive(payload, new Context(client, client.player, ClientPlayNetworking::send));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player, PacketSender responseSender) {
    }
}
