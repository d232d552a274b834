// Stand-in for Xaero's Minimap, its server and client sides on its channel xaerominimap:main: the server shakes
// hands with each player who joins and, once answered, sends the world's level id and, each second, where the
// other players are; the client answers the handshake and keeps what it is sent.
package xaero.common;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("xaerominimap")
public final class XaeroMinimap {
    private static final int LEVEL_ID = 0;
    private static final int HANDSHAKE = 1;
    private static final int TRACKED_PLAYER = 2;
    private static final int PROTOCOL = 3;
    /** What the client part was sent: the level id, and the tracked players by id. */
    public static volatile Integer clientLevelId;
    public static final Map<UUID, CompoundTag> CLIENT_TRACKED = new ConcurrentHashMap<>();
    /** On the server: the players who answered the handshake, each with the players they were sent. */
    private static final Map<UUID, Set<UUID>> TRACKING = new HashMap<>();

    /** A message on the channel: a kind byte, then its body. */
    public record Message(int kind, byte[] body) implements CustomPacketPayload {
        public static final Type<Message> TYPE = new Type<>(Identifier.fromNamespaceAndPath("xaerominimap", "main"));
        public static final StreamCodec<FriendlyByteBuf, Message> CODEC = StreamCodec.of(
                (buf, message) -> buf.writeByte(message.kind()).writeBytes(message.body()),
                buf -> {
                    int kind = buf.readByte();
                    byte[] body = new byte[buf.readableBytes()];
                    buf.readBytes(body);
                    return new Message(kind, body);
                });

        @Override
        public Type<Message> type() {
            return TYPE;
        }
    }

    public XaeroMinimap() {
        start();
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> joined((ServerPlayer) event.getEntity()));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick(event.getServer()));
    }

    /** The client side on NeoForge. */
    @Mod(value = "xaerominimap", dist = Dist.CLIENT)
    public static final class Client {
        public Client() {
            client();
        }
    }

    /** The Fabric entrypoints. */
    public static final class Fabric implements ModInitializer {
        @Override
        public void onInitialize() {
            start();
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joined(handler.player));
            ServerTickEvents.END_SERVER_TICK.register(XaeroMinimap::tick);
        }
    }

    public static final class FabricClient implements ClientModInitializer {
        @Override
        public void onInitializeClient() {
            client();
        }
    }

    private static void start() {
        PayloadTypeRegistry.clientboundPlay().register(Message.TYPE, Message.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(Message.TYPE, Message.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Message.TYPE, (message, context) -> {
            if (message.kind() == HANDSHAKE) answered(context.player());
        });
    }

    private static void client() {
        ClientPlayNetworking.registerGlobalReceiver(Message.TYPE, (message, context) -> {
            switch (message.kind()) {
                case HANDSHAKE -> context.responseSender().sendPacket(new Message(HANDSHAKE, ByteBuffer.allocate(4).putInt(PROTOCOL).array()));
                case LEVEL_ID -> clientLevelId = ByteBuffer.wrap(message.body()).getInt();
                case TRACKED_PLAYER -> {
                    CompoundTag tag = new FriendlyByteBuf(Unpooled.wrappedBuffer(message.body())).readNbt();
                    UUID id = tag == null ? null : uuid(tag.getIntArray("i").orElse(new int[0]));
                    if (id != null && tag.getBooleanOr("r", false)) CLIENT_TRACKED.remove(id);
                    else if (id != null) CLIENT_TRACKED.put(id, tag);
                }
                default -> {
                }
            }
        });
    }

    private static void joined(ServerPlayer player) {
        ServerPlayNetworking.send(player, new Message(HANDSHAKE, ByteBuffer.allocate(4).putInt(PROTOCOL).array()));
    }

    // The player's client answered: the level id of their world; the other players follow each second.
    private static void answered(ServerPlayer player) {
        ServerPlayNetworking.send(player, new Message(LEVEL_ID, ByteBuffer.allocate(4).putInt(levelId(player.level().getServer())).array()));
        synchronized (TRACKING) {
            TRACKING.put(player.getUUID(), new HashSet<>());
        }
    }

    // Once a second, to each player who answered: where the other players are, and who of those sent before left.
    private static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        synchronized (TRACKING) {
            TRACKING.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
            for (Map.Entry<UUID, Set<UUID>> tracking : TRACKING.entrySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(tracking.getKey());
                Set<UUID> sent = tracking.getValue();
                for (UUID gone : Set.copyOf(sent)) {
                    if (server.getPlayerList().getPlayer(gone) != null) continue;
                    CompoundTag tag = new CompoundTag();
                    tag.put("i", ids(gone));
                    tag.putByte("r", (byte) 1);
                    send(player, tag);
                    sent.remove(gone);
                }
                for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                    if (other == player) continue;
                    CompoundTag tag = new CompoundTag();
                    tag.put("i", ids(other.getUUID()));
                    tag.put("x", DoubleTag.valueOf(other.getX()));
                    tag.put("y", DoubleTag.valueOf(other.getY()));
                    tag.put("z", DoubleTag.valueOf(other.getZ()));
                    tag.putString("d", other.level().dimension().identifier().toString());
                    send(player, tag);
                    sent.add(other.getUUID());
                }
            }
        }
    }

    private static void send(ServerPlayer player, CompoundTag tag) {
        FriendlyByteBuf body = new FriendlyByteBuf(Unpooled.buffer());
        body.writeNbt(tag);
        byte[] bytes = new byte[body.readableBytes()];
        body.readBytes(bytes);
        ServerPlayNetworking.send(player, new Message(TRACKED_PLAYER, bytes));
    }

    private static IntArrayTag ids(UUID id) {
        return new IntArrayTag(new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
    }

    // The world's level id: a random number, made once and kept in the world folder.
    private static int levelId(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("xaerominimap.txt");
        try {
            if (Files.exists(file)) return Integer.parseInt(Files.readString(file).strip());
            int id = new Random().nextInt();
            Files.writeString(file, Integer.toString(id));
            return id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static UUID uuid(int[] i) {
        return i.length != 4 ? null : new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
    }
}
