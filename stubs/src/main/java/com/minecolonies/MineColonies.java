// Stand-in for MineColonies' mod: colonies founded by command, claiming the chunks around the player, with the
// map-border permission set by command.
package com.minecolonies;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.IColonyView;
import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.permissions.IPermissions;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commands: {@code /mc colony create RADIUS COLOUR NAME} claims the chunks within RADIUS of the player's for a new
 * colony; {@code /mc colony permission map_border true|false} lets its players see it on maps, or not.
 */
@Mod("minecolonies")
public final class MineColonies {
    public static final IColonyManager MANAGER = new Manager();
    private static final List<Colony> COLONIES = new ArrayList<>(); // id = index + 1
    private static final Map<ResourceKey<Level>, Map<ChunkPos, IChunkClaimData>> CLAIMS = new HashMap<>();

    public MineColonies() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    /** The Fabric entrypoint. */
    public static final class Fabric implements ModInitializer {
        @Override
        public void onInitialize() {
            CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("mc").then(Commands.literal("colony")
                .then(Commands.literal("create").then(Commands.argument("radius", IntegerArgumentType.integer(0, 8))
                        .then(Commands.argument("colour", StringArgumentType.word())
                                .then(Commands.argument("name", StringArgumentType.greedyString()).executes(MineColonies::create)))))
                .then(Commands.literal("permission").then(Commands.literal("map_border")
                        .then(Commands.argument("allowed", StringArgumentType.word()).executes(MineColonies::permission))))));
    }

    private static int create(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        ChatFormatting colour = ChatFormatting.getByName(StringArgumentType.getString(context, "colour"));
        if (colour == null || !colour.isColor()) {
            context.getSource().sendFailure(Component.literal("Not a team colour: " + StringArgumentType.getString(context, "colour")));
            return 0;
        }
        int radius = IntegerArgumentType.getInteger(context, "radius");
        String name = StringArgumentType.getString(context, "name");
        int claimed = 0;
        synchronized (MineColonies.class) {
            Colony colony = new Colony(COLONIES.size() + 1, name, colour, player.level().dimension());
            COLONIES.add(colony);
            Map<ChunkPos, IChunkClaimData> claims = CLAIMS.computeIfAbsent(colony.dimension, _ -> new HashMap<>());
            int cx = player.getBlockX() >> 4;
            int cz = player.getBlockZ() >> 4;
            for (int x = cx - radius; x <= cx + radius; x++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    if (claims.putIfAbsent(new ChunkPos(x, z), () -> colony.id) == null) claimed++;
                }
            }
        }
        int chunks = claimed;
        context.getSource().sendSuccess(() -> Component.literal("Founded colony " + name + ", claiming " + chunks + " chunks"), false);
        return 1;
    }

    // Sets the map-border permission of the colony whose land the player stands on.
    private static int permission(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        boolean allowed = Boolean.parseBoolean(StringArgumentType.getString(context, "allowed"));
        Colony colony;
        synchronized (MineColonies.class) {
            IChunkClaimData claim = CLAIMS.getOrDefault(player.level().dimension(), Map.of())
                    .get(new ChunkPos(player.getBlockX() >> 4, player.getBlockZ() >> 4));
            colony = claim == null ? null : COLONIES.get(claim.getOwningColony() - 1);
            if (colony != null && allowed) colony.allowed.add(Action.MAP_BORDER);
            else if (colony != null) colony.allowed.remove(Action.MAP_BORDER);
        }
        if (colony == null) {
            context.getSource().sendFailure(Component.literal("No colony here"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Colony " + colony.name + ": map_border " + allowed), false);
        return 1;
    }

    private static final class Colony implements IColonyView, IPermissions {
        final int id;
        final String name;
        final ChatFormatting colour;
        final ResourceKey<Level> dimension;
        final Set<Action> allowed = EnumSet.allOf(Action.class);

        Colony(int id, String name, ChatFormatting colour, ResourceKey<Level> dimension) {
            this.id = id;
            this.name = name;
            this.colour = colour;
            this.dimension = dimension;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ChatFormatting getTeamColonyColor() {
            return colour;
        }

        @Override
        public IPermissions getPermissions() {
            return this;
        }

        /**
         * Ignores the player and answers only from the colony's set of allowed actions, so every
         * player gets the same result; in MineColonies the answer depends on the rank that player
         * holds in the colony.
         */
        @Override
        public synchronized boolean hasPermission(Player player, Action action) {
            return allowed.contains(action);
        }
    }

    private static final class Manager implements IColonyManager {
        @Override
        public IColonyView getColonyView(int id, ResourceKey<Level> dimension) {
            synchronized (MineColonies.class) {
                return id >= 1 && id <= COLONIES.size() && COLONIES.get(id - 1).dimension.equals(dimension) ? COLONIES.get(id - 1) : null;
            }
        }

        @Override
        public Map<ChunkPos, IChunkClaimData> getClaimData(ResourceKey<Level> dimension) {
            synchronized (MineColonies.class) {
                return Map.copyOf(CLAIMS.getOrDefault(dimension, Map.of()));
            }
        }
    }
}
