// Stand-in for Open Parties and Claims' mod: claims and parties made by command on the server, the client's claims
// manager reading them in process, and its tracker telling listeners of each change.
package xaero.pac;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.jspecify.annotations.Nullable;

import xaero.pac.client.claims.api.IClientClaimsManagerAPI;
import xaero.pac.client.claims.api.IClientDimensionClaimsManagerAPI;
import xaero.pac.client.claims.api.IClientRegionClaimsAPI;
import xaero.pac.client.claims.player.api.IClientPlayerClaimInfoAPI;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimPosListAPI;
import xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI;
import xaero.pac.common.claims.tracker.api.IClaimsManagerListenerAPI;
import xaero.pac.common.claims.tracker.api.IClaimsManagerTrackerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;
import xaero.pac.common.server.parties.party.api.IServerPartyAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigAPI;

/**
 * Commands: {@code /openpac-claims claim|unclaim} for the chunk the player stands in, {@code /openpac-parties create},
 * {@code /openpac-parties invite PLAYER} and, by the player invited, {@code /openpac-parties join OWNER}.
 */
@Mod("openpartiesandclaims")
public final class OpenPartiesAndClaims {
    public static final IServerClaimsManagerAPI SERVER_CLAIMS = new ServerClaims();
    public static final IClientClaimsManagerAPI CLIENT_CLAIMS = new ClientClaims();
    private static final Map<Identifier, Map<Long, Claim>> CLAIMS = new LinkedHashMap<>(); // by dimension, then chunk
    private static final Map<UUID, Info> INFO = new LinkedHashMap<>(); // by player
    private static final Map<UUID, IServerPartyAPI> PARTIES = new HashMap<>(); // by member
    private static final Map<UUID, IServerPartyAPI> INVITED = new HashMap<>(); // the party a player was invited to, by player
    private static final List<IClaimsManagerListenerAPI> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Random RANDOM = new Random();

    public OpenPartiesAndClaims() {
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
        dispatcher.register(Commands.literal("openpac-claims")
                .then(Commands.literal("claim").executes(context -> claim(context, true)))
                .then(Commands.literal("unclaim").executes(context -> claim(context, false))));
        dispatcher.register(Commands.literal("openpac-parties").then(Commands.literal("create").executes(OpenPartiesAndClaims::createParty))
                .then(Commands.literal("invite").then(Commands.argument("player", EntityArgument.players()).executes(OpenPartiesAndClaims::invite)))
                .then(Commands.literal("join").then(Commands.argument("owner", EntityArgument.players()).executes(OpenPartiesAndClaims::join))));
    }

    private static int claim(CommandContext<CommandSourceStack> context, boolean claim) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        Identifier dimension = player.level().dimension().identifier();
        int x = player.getBlockX() >> 4;
        int z = player.getBlockZ() >> 4;
        Claim state;
        synchronized (OpenPartiesAndClaims.class) {
            Map<Long, Claim> claims = CLAIMS.computeIfAbsent(dimension, _ -> new HashMap<>());
            Claim old = claims.get(ChunkPos.asLong(x, z));
            if (old != null && !old.getPlayerId().equals(player.getUUID())) {
                context.getSource().sendFailure(Component.literal("This chunk is claimed by someone else"));
                return 0;
            }
            state = infoOf(player).state;
            if (claim) claims.put(ChunkPos.asLong(x, z), state);
            else claims.remove(ChunkPos.asLong(x, z));
        }
        // the client is sent the change, and the tracker tells its listeners
        Runnable told = () -> {
            for (IClaimsManagerListenerAPI listener : LISTENERS) listener.onChunkChange(dimension, x, z, claim ? state : null);
        };
        Minecraft mc = Minecraft.getInstance();
        if (mc.isSameThread()) told.run();
        else mc.execute(told);
        context.getSource().sendSuccess(() -> Component.literal((claim ? "Claimed" : "Unclaimed") + " chunk " + x + " " + z), false);
        return 1;
    }

    private static int createParty(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        UUID id = UUID.randomUUID();
        synchronized (OpenPartiesAndClaims.class) {
            PARTIES.put(player.getUUID(), () -> id);
        }
        context.getSource().sendSuccess(() -> Component.literal("Created a party"), false);
        return 1;
    }

    private static int invite(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        IServerPartyAPI party = partyOf(player.getUUID());
        if (party == null) {
            context.getSource().sendFailure(Component.literal("You are not in a party"));
            return 0;
        }
        for (ServerPlayer invited : EntityArgument.getPlayers(context, "player")) {
            synchronized (OpenPartiesAndClaims.class) {
                INVITED.put(invited.getUUID(), party);
            }
            invited.sendSystemMessage(Component.literal(player.getScoreboardName() + " invited you to their party"));
            context.getSource().sendSuccess(() -> Component.literal("Invited " + invited.getScoreboardName()), false);
        }
        return 1;
    }

    private static int join(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        ServerPlayer owner = EntityArgument.getPlayers(context, "owner").getFirst();
        synchronized (OpenPartiesAndClaims.class) {
            IServerPartyAPI party = PARTIES.get(owner.getUUID());
            if (party == null || INVITED.get(player.getUUID()) != party) {
                context.getSource().sendFailure(Component.literal("You have no invitation to the party of " + owner.getScoreboardName()));
                return 0;
            }
            INVITED.remove(player.getUUID());
            PARTIES.put(player.getUUID(), party);
        }
        context.getSource().sendSuccess(() -> Component.literal(player.getScoreboardName() + " joined the party of " + owner.getScoreboardName()), false);
        return 1;
    }

    public static synchronized @Nullable IServerPartyAPI partyOf(UUID player) {
        return PARTIES.get(player);
    }

    /** A player's config: every option at its default. */
    public static IPlayerConfigAPI configOf(UUID player) {
        // The player argument is ignored in this stub and every option reads as its default,
        // unlike Open Parties and Claims, where a player's loaded config gives the value that
        // player or the server has set.
        return Defaults.INSTANCE;
    }

    private enum Defaults implements IPlayerConfigAPI {
        INSTANCE;

        @Override
        public <T> T getEffective(xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI<T> option) {
            return option.getDefaultValue();
        }
    }

    // A player's claim info, made when they first claim: their name and a claims colour of their own.
    private static Info infoOf(ServerPlayer player) {
        return INFO.computeIfAbsent(player.getUUID(), id -> new Info(id, player.getScoreboardName(), RANDOM.nextInt(0x1000000)));
    }

    private record Claim(UUID getPlayerId, int getSubConfigIndex, boolean isForceloadable) implements IPlayerChunkClaimAPI {
    }

    private static final class Info implements IServerPlayerClaimInfoAPI, IClientPlayerClaimInfoAPI {
        final UUID id;
        final String name;
        final int colour;
        final Claim state;

        Info(UUID id, String name, int colour) {
            this.id = id;
            this.name = name;
            this.colour = colour;
            this.state = new Claim(id, -1, false);
        }

        @Override
        public UUID getPlayerId() {
            return id;
        }

        @Override
        public Stream<Map.Entry<Identifier, IPlayerDimensionClaimsAPI>> getStream() {
            List<Map.Entry<Identifier, IPlayerDimensionClaimsAPI>> out = new ArrayList<>();
            synchronized (OpenPartiesAndClaims.class) {
                for (Map.Entry<Identifier, Map<Long, Claim>> dimension : CLAIMS.entrySet()) {
                    List<ChunkPos> chunks = new ArrayList<>();
                    dimension.getValue().forEach((at, claim) -> {
                        if (claim == state) chunks.add(new ChunkPos(at));
                    });
                    if (chunks.isEmpty()) continue;
                    IPlayerClaimPosListAPI list = new IPlayerClaimPosListAPI() {
                        @Override
                        public IPlayerChunkClaimAPI getClaimState() {
                            return state;
                        }

                        @Override
                        public Stream<ChunkPos> getStream() {
                            return chunks.stream();
                        }

                        @Override
                        public int getCount() {
                            return chunks.size();
                        }
                    };
                    out.add(Map.entry(dimension.getKey(), () -> Stream.of(list)));
                }
            }
            return out.stream();
        }

        @Override
        public String getPlayerUsername() {
            return name;
        }

        @Override
        public String getClaimsName() {
            return "";
        }

        @Override
        public String getClaimsName(int sub) {
            return "";
        }

        @Override
        public Integer getClaimsColor() {
            return colour;
        }

        @Override
        public Integer getClaimsColor(int sub) {
            return null;
        }
    }

    private static Component fullName(IPlayerChunkClaimAPI claim) {
        Info info = INFO.get(claim.getPlayerId());
        return Component.literal(info == null ? "" : info.name + "'s claim");
    }

    private static int colour(IPlayerChunkClaimAPI claim) {
        Info info = INFO.get(claim.getPlayerId());
        return info == null ? 0xFFFFFF : info.colour;
    }

    private static final class ServerClaims implements IServerClaimsManagerAPI {
        @Override
        public Stream<IServerPlayerClaimInfoAPI> getPlayerInfoStream() {
            synchronized (OpenPartiesAndClaims.class) {
                return List.<IServerPlayerClaimInfoAPI>copyOf(INFO.values()).stream();
            }
        }

        @Override
        public IServerPlayerClaimInfoAPI getPlayerInfo(UUID player) {
            return INFO.get(player);
        }

        @Override
        public Component getFullName(IPlayerChunkClaimAPI claim, Identifier dimension, boolean parties) {
            return fullName(claim);
        }

        @Override
        public int getColor(IPlayerChunkClaimAPI claim, Identifier dimension) {
            return colour(claim);
        }
    }

    // The client's claims: in process, what the server has.
    private static final class ClientClaims implements IClientClaimsManagerAPI {
        @Override
        public @Nullable IPlayerChunkClaimAPI get(Identifier dimension, int chunkX, int chunkZ) {
            synchronized (OpenPartiesAndClaims.class) {
                // This stub reads the server's claim maps directly, so it takes no account of the
                // claimsSynchronization setting, unlike Open Parties and Claims, where the client
                // holds only the claims the server chose to send it.
                return CLAIMS.getOrDefault(dimension, Map.of()).get(ChunkPos.asLong(chunkX, chunkZ));
            }
        }

        @Override
        public @Nullable IClientDimensionClaimsManagerAPI getDimension(Identifier dimension) {
            synchronized (OpenPartiesAndClaims.class) {
                return CLAIMS.containsKey(dimension) ? new Dimension(dimension) : null;
            }
        }

        @Override
        public Stream<IClientDimensionClaimsManagerAPI> getDimensionStream() {
            synchronized (OpenPartiesAndClaims.class) {
                return CLAIMS.keySet().stream().<IClientDimensionClaimsManagerAPI>map(Dimension::new).toList().stream();
            }
        }

        @Override
        public Component getFullName(IPlayerChunkClaimAPI claim, Identifier dimension, boolean parties) {
            return fullName(claim);
        }

        @Override
        public int getColor(IPlayerChunkClaimAPI claim, Identifier dimension) {
            return colour(claim);
        }

        @Override
        public boolean isModeratorMode() {
            // This stub always returns false, unlike Open Parties and Claims, where this reports
            // whether the client has moderator mode turned on.
            return false;
        }

        @Override
        public IClientPlayerClaimInfoAPI getPlayerInfo(UUID player) {
            return INFO.get(player);
        }

        @Override
        public IClaimsManagerTrackerAPI getTracker() {
            return LISTENERS::add;
        }
    }

    private record Dimension(Identifier getDimension) implements IClientDimensionClaimsManagerAPI {
        @Override
        public IClientRegionClaimsAPI getRegion(int x, int z) {
            return new Region(getDimension, x, z);
        }

        @Override
        public Stream<IClientRegionClaimsAPI> getRegionStream() {
            synchronized (OpenPartiesAndClaims.class) {
                return CLAIMS.getOrDefault(getDimension, Map.of()).keySet().stream()
                        .map(at -> new ChunkPos(at)).map(pos -> (IClientRegionClaimsAPI) new Region(getDimension, pos.x >> 5, pos.z >> 5))
                        .distinct().toList().stream();
            }
        }
    }

    private record Region(Identifier dimension, int getX, int getZ) implements IClientRegionClaimsAPI {
        @Override
        public @Nullable IPlayerChunkClaimAPI get(int x, int z) {
            return CLIENT_CLAIMS.get(dimension, getX << 5 | x, getZ << 5 | z);
        }
    }
}
