package dev.selvevel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.CommonPacketTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Xaero's minimap and world map channels, read for level IDs and tracked players.
 */
public final class XaeroChannels {
    // The first byte of a message picks what follows.
    static final int LEVEL_ID = 0;
    // Answered with PROTOCOL on the channel it came on.
    static final int HANDSHAKE = 1;
    // A tracked player as NBT, read only on the tracker channel.
    static final int TRACKED_PLAYER = 2;
    // Clears the tracked players, on the tracker channel.
    static final int TRACKER_RESET = 3;
    /**
     * Sent as a 4-byte big-endian int after the HANDSHAKE byte.
     */
    private static final int PROTOCOL = 3;

    public static final CustomPacketPayload.Type<Message> MINIMAP = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("xaerominimap", "main"));
    public static final CustomPacketPayload.Type<Message> WORLD_MAP = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("xaeroworldmap", "main"));
    private static final Identifier WORLD_INFO = Identifier.fromNamespaceAndPath("worldinfo", "world_id");

    // Channels left to an installed Xaero mod, and channels another mod registered
    // first; Selvevel only peeks at these.
    private static final List<Identifier> CLAIMED = new ArrayList<>(2);
    /**
     * Neither list is a set. CLAIMED is rebuilt by unclaimed, while TAKEN only grows outside
     * tests.
     */
    private static final List<Identifier> TAKEN = new ArrayList<>(2);

    // The channel tracked players are read from: the first to shake hands, or the
    // minimap's once it does.
    private static CustomPacketPayload.@Nullable Type<Message> trackerChannel;

    // Messages peeked from payloads, kept by payload until the payload is handled.
    private static final Map<Object, Queue<Message>> PEEKED = new WeakHashMap<>();

    private XaeroChannels() {
    }

    /**
     * Registered both ways because the handshake answer is sent back on the same channel with the
     * same codec.
     */
    public static void register() {
        // Registers the channels no Xaero mod keeps; one another mod registered
        // already is only peeked at.
        List<CustomPacketPayload.Type<Message>> unclaimed = unclaimed();
        for (CustomPacketPayload.Type<Message> type : unclaimed) {
            try {
                PayloadTypeRegistry.clientboundPlay().register(type, codec(type));
                PayloadTypeRegistry.serverboundPlay().register(type, codec(type));
            } catch (IllegalArgumentException e) {
                taken(type);
                continue;
            }
            ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> receive(payload));
        }
    }

    // Tests hand the channels to a Xaero mod and take them back.
    public static void handOverForTests(boolean toXaero) {
        handOver(CLAIMED, toXaero);
    }

    // Tests leave the channels to another mod and take them back.
    public static void leaveToAnotherModForTests(boolean leave) {
        handOver(TAKEN, leave);
    }

    /**
     * Leaving unregisters Selvevel's receiver and records the channel; taking it back reverses
     * both.
     */
    private static void handOver(List<Identifier> holder, boolean leave) {
        for (CustomPacketPayload.Type<Message> type : List.of(MINIMAP, WORLD_MAP)) {
            if (leave) {
                ClientPlayNetworking.unregisterGlobalReceiver(type.id());
                holder.add(type.id());
            } else {
                holder.remove(type.id());
                ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> receive(payload));
            }
        }
    }

    private static void taken(CustomPacketPayload.Type<Message> type) {
        Selvevel.LOGGER.info("Another mod has {}, so Selvevel reads it without being its handler", type.id());
        TAKEN.add(type.id());
    }

    // The channels no installed Xaero mod keeps for itself.
    private static List<CustomPacketPayload.Type<Message>> unclaimed() {
        List<CustomPacketPayload.Type<Message>> unclaimed = new ArrayList<>(2);
        // Rebuilt on each call, so a repeated register reflects the mods loaded now.
        CLAIMED.clear();
        // Any of these three mods keeps the minimap channel.
        if (unclaimed(MINIMAP, "xaerominimap", "xaerominimapfair", "xaerobetterpvp")) unclaimed.add(MINIMAP);
        else CLAIMED.add(MINIMAP.id());
        if (unclaimed(WORLD_MAP, "xaeroworldmap")) unclaimed.add(WORLD_MAP);
        else CLAIMED.add(WORLD_MAP.id());
        return unclaimed;
    }

    private static boolean unclaimed(CustomPacketPayload.Type<Message> type, String... xaeroMods) {
        for (String mod : xaeroMods) {
            if (modLoaded(mod)) {
                Selvevel.LOGGER.info("{} is installed, so it keeps {}; Selvevel only reads level IDs there", mod, type.id());
                return false;
            }
        }
        return true;
    }

    private static boolean modLoaded(String mod) {
        return FabricLoader.getInstance().isModLoaded(mod);
    }

    public static StreamCodec<FriendlyByteBuf, Message> codec(CustomPacketPayload.Type<Message> type) {
        return StreamCodec.of(XaeroChannels::write, buf -> read(type, buf));
    }

    public static void write(FriendlyByteBuf buf, Message message) {
        buf.writeByte(message.kind());
        // The exact inverse of read: the kind byte, then the raw body.
        buf.writeBytes(message.body());
    }

    public static Message read(CustomPacketPayload.Type<Message> type, FriendlyByteBuf buf) {
        // An empty message has kind -1.
        int kind = buf.isReadable() ? buf.readByte() : -1;
        // The rest of the payload, possibly empty, is kept as the body.
        byte[] body = new byte[buf.readableBytes()];
        buf.readBytes(body);
        return new Message(type, kind, body);
    }

    private static void receive(Message message) {
        switch (message.kind()) {
            // A level ID body shorter than 4 bytes is ignored.
            case LEVEL_ID -> {
                Integer id = message.levelId();
                if (id != null) WorldKey.serverLevelId(id);
            }
            case HANDSHAKE -> answer(message.type());
            case TRACKED_PLAYER -> {
                // Tracked players are read from one channel only, so a server sending on both does
                // not update them twice.
                if (message.type() == trackerChannel) {
                    CompoundTag tag = readNbt(message.body());
                    if (tag != null) TrackedPlayers.update(tag);
                }
            }
            case TRACKER_RESET -> {
                if (message.type() == trackerChannel) TrackedPlayers.clearXaero();
            }
        }
    }

    private static void answer(CustomPacketPayload.Type<Message> channel) {
        // Xaero's world map answers the handshake itself.
        if (modLoaded("xaeroworldmap")) return;
        // The first channel to shake hands becomes the tracker channel; the
        // minimap's takes over once it shakes hands.
        if (trackerChannel == null || (channel == MINIMAP && trackerChannel != MINIMAP)) {
            trackerChannel = channel;
            // Clearing on a switch drops players learned from the old channel.
            TrackedPlayers.clearXaero();
        }
        // ByteBuffer is big-endian by default, so the answer is the 4 bytes of 3 in network order.
        Message answer = new Message(channel, HANDSHAKE, ByteBuffer.allocate(4).putInt(PROTOCOL).array());
        ClientPlayNetworking.send(answer);
    }

    private static @Nullable CompoundTag readNbt(byte[] body) {
        try {
            // A malformed body throws a RuntimeException here; it is logged and the player is
            // skipped.
            return new FriendlyByteBuf(Unpooled.wrappedBuffer(body)).readNbt();
        } catch (RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read a tracked player from the server", e);
            return null;
        }
    }

    // The tracker channel is chosen anew on each connection.
    public static void onJoinOrLeave() {
        trackerChannel = null;
    }

    /**
     * Reads the message in a channel's raw payload when it is a level ID on a
     * claimed channel or anything on a taken one; otherwise null. The buffer's
     * reader index is left where it was.
     */
    public static @Nullable Message peek(Identifier channel, ByteBuf body) {
        // 5 bytes are one kind byte plus a 4-byte ID. getByte does not move the reader index.
        boolean levelId = CLAIMED.contains(channel) && body.readableBytes() >= 5 && body.getByte(body.readerIndex()) == LEVEL_ID;
        if (!levelId && !TAKEN.contains(channel)) return null;
        // The slice has its own indices over the same bytes, so reading it leaves the caller's
        // buffer untouched. Only the two Xaero channels can pass the checks above, so any other ID
        // means the world map.
        return read(channel.equals(MINIMAP.id()) ? MINIMAP : WORLD_MAP, new FriendlyByteBuf(body.slice()));
    }

    /**
     * Remembers a message peeked from a payload until that payload is handled.
     */
    public static void peeked(Object payload, Message message) {
        synchronized (PEEKED) {
            PEEKED.computeIfAbsent(payload, key -> new ArrayDeque<>()).add(message);
        }
    }

    /**
     * Hands the next message peeked from the payload on to be received, if there is one.
     */
    public static void queuePeeked(CustomPacketPayload payload, ClientCommonPacketListener listener) {
        Message message;
        synchronized (PEEKED) {
            Queue<Message> messages = PEEKED.get(payload);
            if (messages == null) return;
            // One message is handed on per handling, in the order they were peeked. An emptied
            // queue is dropped so the map holds no empty entries.
            message = messages.remove();
            if (messages.isEmpty()) PEEKED.remove(payload);
        }
        // Queued outside the lock, so receiving never runs while PEEKED is held.
        queue(message, listener);
    }

    private static void queue(Message message, ClientCommonPacketListener listener) {
        PacketProcessor packets = Minecraft.getInstance().packetProcessor();
        // Off the main thread the message is posted to it as a packet, so receive always runs on
        // the main thread.
        if (packets.isSameThread()) receivePeeked(message);
        else packets.scheduleIfPossible(listener, new PeekedMessage(message));
    }

    private static void receivePeeked(Message message) {
        // Only while still connected.
        if (Minecraft.getInstance().getConnection() != null) receive(message);
    }

    // Whether the server accepts any channel that can name its worlds.
    static boolean serverMayNameWorlds() {
        return ClientPlayNetworking.canSend(MINIMAP.id())
                || ClientPlayNetworking.canSend(WORLD_MAP.id())
                || ClientPlayNetworking.canSend(WORLD_INFO);
    }

    public record Message(CustomPacketPayload.Type<Message> type, int kind, byte[] body) implements CustomPacketPayload {
        public @Nullable Integer levelId() {
            // The ID is the first 4 body bytes, big-endian; any bytes after them are ignored.
            return kind == LEVEL_ID && body.length >= 4 ? ByteBuffer.wrap(body).getInt() : null;
        }
    }

    /**
     * Wraps a peeked message so the packet processor can run it on the main thread; it reports the
     * custom payload packet type.
     */
    private record PeekedMessage(Message message) implements Packet<ClientCommonPacketListener> {
        @Override
        public PacketType<ClientboundCustomPayloadPacket> type() {
            return CommonPacketTypes.CLIENTBOUND_CUSTOM_PAYLOAD;
        }

        @Override
        public void handle(ClientCommonPacketListener listener) {
            receivePeeked(message);
        }
    }
}
