// Stand-in for the host class net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBedBlock;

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

    /** Sets the permission level; a player on the server is sent the commands it may now use. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
        if (server.getPlayerList().getPlayers().contains(this)) server.getCommands().sendCommands(this);
    }

    public boolean hasDisconnected() {
        return !connection.isConnected();
    }

    /** Moves the player to a place, in another level too; the client is told where it now is. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            changeLevel(level);
            connection.send(new ClientboundRespawnPacket(level.dimension(), level.dimensionType()));
        }
        snapTo(x, y, z, yRot, xRot);
        connection.send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    /** The player dies: its health goes to nothing, its client gets the kill and everyone the death message. */
    public void die(Component message) {
        setHealth(0);
        connection.send(new ClientboundPlayerCombatKillPacket(getId(), message));
        for (ServerPlayer other : server.getPlayerList().getPlayers()) if (other != this) other.sendSystemMessage(message);
        server.sendSystemMessage(message);
    }

    /** Lies down in the bed at pos, as using the bed does; only a bed will do. */
    public boolean startSleepInBed(BlockPos pos) {
        if (isSleeping() || !(level().getBlockState(pos).getBlock() instanceof AbstractBedBlock)) return false;
        startSleeping(pos);
        connection.send(new ClientboundSetEntityDataPacket(getId(), getSleepingPos()));
        return true;
    }

    public void stopSleepInBed() {
        stopSleeping();
        connection.send(new ClientboundSetEntityDataPacket(getId(), getSleepingPos()));
    }

    /** What the player holds or wears; its client is told. */
    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        super.setItemSlot(slot, stack);
        connection.send(new ClientboundSetEquipmentPacket(getId(), slot, stack));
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
