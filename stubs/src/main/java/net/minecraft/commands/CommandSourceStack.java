// Stand-in for the host class net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import java.util.function.Supplier;

/** Who runs a command, from where and with what permission; answers go back to its source. */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final @Nullable Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
            String textName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    /** The same source in another level (as {@code execute in} runs a command). */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity);
    }

    /** The same source run as another entity (as {@code execute as} runs a command); answers still go to the source. */
    public CommandSourceStack withEntity(Entity entity) {
        return new CommandSourceStack(source, position, level, permissionLevel, entity.getName().getString(), server, entity);
    }

    /** The player who ran the command, or null when it was not a player. */
    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Tells the source; with {@code broadcast} also the other operators online and the server's log,
     * in grey italics with the source's name.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        source.sendSystemMessage(text);
        if (!broadcast) return;
        Component told = Component.literal("[" + textName + ": ").append(text).append("]")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player != entity && player.permissionLevel() >= Commands.LEVEL_GAMEMASTERS) player.sendSystemMessage(told);
        }
        if (source != server) server.sendSystemMessage(told);
    }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
