// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jspecify.annotations.Nullable;

/**
 * The client's end of the connection. What the client sends goes to the hook the host sets; it knows
 * the server's command tree, the levels the server has and the players on the tab list.
 */
public class ClientPacketListener implements ClientCommonPacketListener {
    /** Where the client's chat lines, commands and packets go. */
    public interface ToServer {
        void chat(String message);

        void command(String command);

        /** A game packet or a custom payload. */
        void send(Object packet);
    }

    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private @Nullable ToServer toServer;
    private CommandDispatcher<?> commands = new CommandDispatcher<>();
    private Set<ResourceKey<Level>> levels = Set.of();

    public void setToServer(@Nullable ToServer toServer) { this.toServer = toServer; }
    public void setCommands(CommandDispatcher<?> commands) { this.commands = commands; }
    public void setLevels(Set<ResourceKey<Level>> levels) { this.levels = Set.copyOf(levels); }

    public CommandDispatcher<?> getCommands() { return commands; }
    public Set<ResourceKey<Level>> levels() { return levels; }

    public void addPlayer(PlayerInfo info) { players.put(info.getProfile().id(), info); }
    public void removePlayer(UUID id) { players.remove(id); }
    public @Nullable PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public void sendChat(String message) {
        if (toServer != null) toServer.chat(message);
    }

    /** A command without its leading slash. */
    public void sendCommand(String command) {
        if (toServer != null) toServer.command(command);
    }

    public void send(Packet<?> packet) {
        if (toServer != null) toServer.send(packet);
    }

    public void send(CustomPacketPayload payload) {
        if (toServer != null) toServer.send(payload);
    }

    /** A mod's payload: the loader's networking hands it to that channel's receiver. */
    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        ClientPlayNetworking.receive(packet.payload());
    }

    /** A system line from the server, shown in the chat or, with overlay, above the hotbar. */
    public void handleSystemChat(Component message, boolean overlay) {
        Minecraft.getInstance().getChatListener().handleSystemMessage(message, overlay);
    }

    /** A player's line without a signature, dressed with the sender's name. */
    public void handleDisguisedChat(Component message, ChatType.Bound type) {
        Minecraft.getInstance().getChatListener().handleDisguisedChatMessage(message, type);
    }

    /** The local player died: its health goes to nothing and the death message shows in the chat. */
    public void handlePlayerCombatKill(ClientboundPlayerCombatKillPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || packet.playerId() != minecraft.player.getId()) return;
        minecraft.player.setHealth(0);
        minecraft.getChatListener().handleSystemMessage(packet.message(), false);
    }

    /** The server's command tree, sent on joining and whenever the player's commands change. */
    public void handleCommands(ClientboundCommandsPacket packet) {
        commands = new CommandDispatcher<>(packet.root());
    }

    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    /** A new level for the player, who is made anew in it (alive, with the same id). */
    public void handleRespawn(ClientboundRespawnPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer old = minecraft.player;
        minecraft.level = new ClientLevel(this, packet.dimension(), packet.dimensionType());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, old.getGameProfile());
        minecraft.player.setId(old.getId());
        minecraft.level.addEntity(minecraft.player);
    }

    /** A changed block goes into the client's chunk, where it is loaded. */
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) level.setBlock(packet.pos(), packet.blockState(), 19);
    }

    public void handleSetEquipment(ClientboundSetEquipmentPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.getEntity(packet.entity()) instanceof LivingEntity entity) entity.setItemSlot(packet.slot(), packet.stack());
    }

    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !(level.getEntity(packet.id()) instanceof LivingEntity entity)) return;
        packet.sleepingPos().ifPresentOrElse(entity::startSleeping, entity::stopSleeping);
    }

    // The mod's mixins hook this; the stand-in level keeps no light from the server.
    public void applyLightData(int x, int z, ClientboundLightUpdatePacketData data, boolean trustEdges) {}

    /** A new entity to show: made from its type, placed and given its spawn data. */
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : packet.getType().create(level);
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        level.addEntity(entity);
    }

    /** A block entity's data: the client's block entity there reads it. */
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        BlockEntity entity = level == null ? null : level.getBlockEntity(packet.getPos());
        if (entity != null) entity.loadWithComponents(packet.tag());
    }
}
