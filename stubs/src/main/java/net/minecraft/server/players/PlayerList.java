// Stand-in for the host class net.minecraft.server.players.PlayerList.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/** The players on a server, in the order they joined. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public @Nullable ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    /** Adds a joining player to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        player.level().addPlayer(player);
    }

    /** Takes a leaving player off the list and out of its level; its connection closes. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removePlayer(player);
        player.connection.disconnect();
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }

    /** A player's chat line: to the console, then to every player, dressed with the sender's name. */
    public void broadcastChatMessage(Component message, ServerPlayer sender) {
        ChatType.Bound type = new ChatType.Bound(Component.literal(sender.getScoreboardName()));
        server.sendSystemMessage(type.decorate(message));
        for (ServerPlayer player : players) player.connection.sendDisguisedChatMessage(message, type);
    }
}
