// Stand-in for FTB Teams' mod: each player's own team, parties made by command, and the client's copy of them.
package dev.ftb.mods.ftbteams;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.client.ClientTeamManager;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Commands: {@code /ftbteams party create NAME}, {@code /ftbteams party settings color RRGGBB},
 * {@code /ftbteams party invite PLAYER} and, by the player invited, {@code /ftbteams party join NAME}.
 */
@Mod("ftbteams")
public final class FTBTeams {
    public static final FTBTeamsAPI.API API = new Api();
    /**
     * Teams, parties and invitations are kept only in these maps while the process runs, unlike
     * FTB Teams, which saves them with the world.
     */
    private static final Map<UUID, TeamImpl> TEAMS = new HashMap<>(); // the server's teams by id
    private static final Map<UUID, UUID> PARTY = new HashMap<>(); // a player's party, by player
    private static final Map<UUID, UUID> INVITED = new HashMap<>(); // the party a player was invited to, by player
    private static final Map<UUID, Team> CLIENT = new ConcurrentHashMap<>(); // the teams the client was sent
    private static volatile boolean clientLoaded;
    private static final Random RANDOM = new Random();

    public FTBTeams() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> joined((ServerPlayer) event.getEntity()));
    }

    /** The Fabric entrypoint. */
    public static final class Fabric implements ModInitializer {
        @Override
        public void onInitialize() {
            CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joined(handler.player));
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ftbteams").then(Commands.literal("party")
                .then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.greedyString()).executes(FTBTeams::create)))
                .then(Commands.literal("invite").then(Commands.argument("players", EntityArgument.players()).executes(FTBTeams::invite)))
                .then(Commands.literal("join").then(Commands.argument("name", StringArgumentType.greedyString()).executes(FTBTeams::join)))
                .then(Commands.literal("settings").then(Commands.literal("color")
                        .then(Commands.argument("rgb", StringArgumentType.word()).executes(FTBTeams::color))))));
    }

    private static void joined(ServerPlayer player) {
        teamOf(player);
        sync();
    }

    /** The player's party, else their own team (made the first time they are seen, as on joining). */
    public static synchronized TeamImpl teamOf(ServerPlayer player) {
        UUID party = PARTY.get(player.getUUID());
        if (party != null) return TEAMS.get(party);
        return TEAMS.computeIfAbsent(player.getUUID(), id -> new TeamImpl(id, player.getScoreboardName(), RANDOM.nextInt(0x1000000), false));
    }

    private static int create(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        String name = StringArgumentType.getString(context, "name");
        synchronized (FTBTeams.class) {
            TeamImpl party = new TeamImpl(UUID.randomUUID(), name, RANDOM.nextInt(0x1000000), true);
            TEAMS.put(party.id, party);
            PARTY.put(player.getUUID(), party.id);
        }
        sync();
        context.getSource().sendSuccess(() -> Component.literal("Created party " + name), false);
        return 1;
    }

    private static int invite(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        TeamImpl party = teamOf(player);
        if (!party.party) {
            context.getSource().sendFailure(Component.literal("You are not in a party"));
            return 0;
        }
        for (ServerPlayer invited : EntityArgument.getPlayers(context, "players")) {
            synchronized (FTBTeams.class) {
                INVITED.put(invited.getUUID(), party.id);
            }
            invited.sendSystemMessage(Component.literal("You have been invited to " + party.name));
            context.getSource().sendSuccess(() -> Component.literal("Invited " + invited.getScoreboardName() + " to " + party.name), false);
        }
        return 1;
    }

    private static int join(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        String name = StringArgumentType.getString(context, "name");
        synchronized (FTBTeams.class) {
            TeamImpl party = TEAMS.get(INVITED.get(player.getUUID()));
            if (party == null || !party.name.equals(name)) {
                context.getSource().sendFailure(Component.literal("You have no invitation to " + name));
                return 0;
            }
            INVITED.remove(player.getUUID());
            PARTY.put(player.getUUID(), party.id);
        }
        sync();
        context.getSource().sendSuccess(() -> Component.literal(player.getScoreboardName() + " joined " + name), false);
        return 1;
    }

    private static int color(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        int rgb;
        try {
            rgb = Integer.parseInt(StringArgumentType.getString(context, "rgb").replace("#", ""), 16);
        } catch (NumberFormatException e) {
            context.getSource().sendFailure(Component.literal("Not a colour: " + StringArgumentType.getString(context, "rgb")));
            return 0;
        }
        TeamImpl team = teamOf(player);
        team.color = Color4I.rgb(rgb);
        sync();
        context.getSource().sendSuccess(() -> Component.literal("Set the colour of " + team.name), false);
        return 1;
    }

    /** Sends the teams to the client (in process): it then has them loaded. */
    private static synchronized void sync() {
        CLIENT.clear();
        // The client copy is refilled by a direct call here, where FTB Teams sends the teams to
        // clients over the network.
        CLIENT.putAll(TEAMS);
        clientLoaded = true;
    }

    public static final class TeamImpl implements Team {
        private final UUID id;
        private final String name;
        private final boolean party;
        private volatile Color4I color;

        TeamImpl(UUID id, String name, int rgb, boolean party) {
            this.id = id;
            this.name = name;
            this.color = Color4I.rgb(rgb);
            this.party = party;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(TeamProperty<T> property) {
            // Only the display name and colour are kept in this stub; any other property gives its
            // default, unlike FTB Teams, which stores every property a team sets.
            if (property == TeamProperties.DISPLAY_NAME) return (T) name;
            if (property == TeamProperties.COLOR) return (T) color;
            return property.defaultValue();
        }

        @Override
        public boolean isPartyTeam() {
            return party;
        }
    }

    private static final class Api implements FTBTeamsAPI.API {
        @Override
        public TeamManager getManager() {
            return player -> {
                synchronized (FTBTeams.class) {
                    UUID party = PARTY.get(player);
                    return Optional.ofNullable(TEAMS.get(party != null ? party : player));
                }
            };
        }

        @Override
        public boolean isClientManagerLoaded() {
            return clientLoaded;
        }

        @Override
        public ClientTeamManager getClientManager() {
            return id -> Optional.ofNullable(CLIENT.get(id));
        }
    }
}
