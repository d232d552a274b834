// Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's end of a player's connection. Payloads cross to this process's client on the loaders'
 * in-process wire; system messages go to {@link #messageHook}, players' chat lines to {@link #chatHook}
 * and game packets to {@link #packetHook},
 * which the host points at the client.
 */
public class ServerGamePacketListenerImpl implements PacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerGamePacketListenerImpl.class);
    /** Where system messages to a player go; unset, they are only logged. */
    public static volatile @Nullable MessageHook messageHook;

    /** Where game packets to a player go; unset, they are dropped. */
    public static volatile @Nullable PacketHook packetHook;

    @FunctionalInterface
    public interface MessageHook {
        void message(ServerPlayer to, Component message, boolean overlay);
    }

    /** Where players' chat lines to a player go; unset, they are only logged. */
    public static volatile @Nullable ChatHook chatHook;

    @FunctionalInterface
    public interface ChatHook {
        void chat(ServerPlayer to, Component message, ChatType.Bound type);
    }

    @FunctionalInterface
    public interface PacketHook {
        void packet(ServerPlayer to, Packet<?> packet);
    }

    public final ServerPlayer player;
    private final MinecraftServer server;
    private volatile boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    /** Whether the player's client listens on the payload's channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type);
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void send(CustomPacketPayload payload) {
        if (connected) ServerPlayNetworking.send(player, payload);
    }

    /** Sends a packet: a custom payload on the loaders' wire, a game packet to {@link #packetHook}. */
    public void send(Packet<?> packet) {
        var hook = packetHook;
        if (packet instanceof ClientboundCustomPayloadPacket(CustomPacketPayload payload)) send(payload);
        else if (connected && hook != null) hook.packet(player, packet);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        var hook = messageHook;
        if (!connected) return;
        if (hook != null) hook.message(player, message, overlay);
        else LOGGER.info("[to {}] {}", player.getScoreboardName(), message.getString());
    }

    /** A player's chat line, unsigned, with the chat kind that dresses it. */
    public void sendDisguisedChatMessage(Component message, ChatType.Bound type) {
        var hook = chatHook;
        if (!connected) return;
        if (hook != null) hook.chat(player, message, type);
        else LOGGER.info("[to {}] {}", player.getScoreboardName(), type.decorate(message).getString());
    }
}
