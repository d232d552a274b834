package dev.selvevel.share;

import dev.selvevel.Selvevel;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The vocabulary of the share channel: one Selvevel channel carrying the server's
 * share settings, its map settings locks, far players and the shared map. Each
 * message begins with a byte naming its type.
 */
public final class ShareProtocol {
    public static final Identifier CHANNEL = Selvevel.id("share");

    public static final int VERSION = 2;

    /** Server -> client: the server's {@link ShareSettings}. */
    public static final int SETTINGS = 0;
    /**
     * Type ids must stay distinct and below 128: the client compares them with a signed byte, and
     * any id it doesn't name goes to the shared map.
     */
    public static final int REGIONS = 1;
    public static final int TABLES = 2;
    public static final int CHUNKS = 3;
    public static final int TABLES_DONE = 4;
    /** Server -> client: the map settings the server decides, in {@link ServerLocks}' format. */
    public static final int LOCKS = 5;
    /** Server -> client: far players, handed to {@link dev.selvevel.TrackedPlayers}. */
    public static final int FAR_PLAYERS = 6;

    public static final int MAX_ASK = 3000;

    public static final int MAX_CHUNK_BYTES = 512 * 1024;

    /**
     * Volatile: set once at startup and read from network threads; each use copies the field to a
     * local before the null check.
     */
    private static volatile @Nullable Consumer<byte[]> client;
    private static volatile @Nullable BiConsumer<ServerPlayer, byte[]> sender;
    /** Client side: sends a message to the server. */
    private static volatile @Nullable Consumer<byte[]> serverSender;

    private ShareProtocol() {
    }

    public record Packet(byte[] data) implements CustomPacketPayload {
        @Override
        public Type<Packet> type() {
            return TYPE;
        }
    }

    public static final CustomPacketPayload.Type<Packet> TYPE = new CustomPacketPayload.Type<>(CHANNEL);
    public static final StreamCodec<FriendlyByteBuf, Packet> CODEC = StreamCodec.of(ShareProtocol::write, ShareProtocol::read);

    public static void write(FriendlyByteBuf buf, Packet packet) {
        // No length prefix: a packet's data is its whole payload, and read takes every readable
        // byte.
        buf.writeBytes(packet.data());
    }

    public static Packet read(FriendlyByteBuf buf) {
        var data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Packet(data);
    }

    public static void onClient(Consumer<byte[]> receiver) {
        client = receiver;
    }

    /** Client side: sets how messages to the server are sent. */
    public static void toServer(Consumer<byte[]> send) {
        serverSender = send;
    }

    /** Client side: sends a message to the server. */
    public static void sendToServer(byte[] data) {
        var send = serverSender;
        if (send != null) send.accept(data);
    }

    /** A chunk's key in a set: its coordinates' two 32 bit halves. */
    public static long chunkKey(int chunkX, int chunkZ) {
        // Masking keeps a negative chunkZ from filling the upper half with ones. Example: chunkX
        // 1, chunkZ -1 gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** Server side: sets how messages to players are sent. */
    public static void sender(BiConsumer<ServerPlayer, byte[]> send) {
        sender = send;
    }

    /** Client side: hands a message from the server to the client's receiver. */
    public static void toClient(byte[] data) {
        var receiver = client;
        // Messages arriving before onClient is called are dropped.
        if (receiver != null) receiver.accept(data);
    }

    /** Server side: sends a message to the player's client. */
    static void send(ServerPlayer player, byte[] data) {
        var send = sender;
        // Nothing is sent until sender has been called.
        if (send != null) send.accept(player, data);
    }
}
