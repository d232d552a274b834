// Stand-in for the host class net.minecraft.server.players.PlayerList.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.ChatType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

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

    /** Adds a joining player to the list and to its level, and sends it the commands it may use. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        player.level().addPlayer(player);
        server.getCommands().sendCommands(player);
    }

    /** Brings a dead player back, whole, on the ground at the world's spawn in the overworld. */
    public void respawn(ServerPlayer player) {
        ServerLevel level = server.overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        player.setHealth(20);
        player.changeLevel(level);
        player.connection.send(new ClientboundRespawnPacket(level.dimension(), level.dimensionType()));
        player.teleportTo(level, spawn.getX() + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING, spawn.getX(), spawn.getZ()) + 1,
                spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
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
