// Stand-in for the host class net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A player on the server: its connection, level, position and permission level. */
public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private int permissionLevel = Commands.LEVEL_ALL;

    /**
     * A player in the level without operator rights, with the id an offline server gives the name and
     * a connection of its own.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), getScoreboardName());
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean hasDisconnected() {
        return !connection.isConnected();
    }

    /** Moves the player into another level, at the same coordinates. */
    public void changeLevel(ServerLevel to) {
        ServerLevel from = level();
        if (from == to) return;
        from.removePlayer(this);
        to.addPlayer(this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.sendSystemMessage(message, overlay);
    }

    /** The player as a command source: at its place, in its level, with its permission. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), level(), permissionLevel, getScoreboardName(), server, this);
    }
}
