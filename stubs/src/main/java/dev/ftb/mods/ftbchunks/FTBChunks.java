// Stand-in for FTB Chunks' mod: the server's claims made by command, each sent to the client's map in process.
package dev.ftb.mods.ftbchunks;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.client.map.MapDimension;
import dev.ftb.mods.ftbchunks.client.map.MapManager;
import dev.ftb.mods.ftbchunks.client.map.UpdateChunkFromServerTask;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.FTBTeams;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/** Commands: {@code /ftbchunks claim} and {@code /ftbchunks unclaim}, for the chunk the player stands in. */
@Mod("ftbchunks")
public final class FTBChunks {
    public static final FTBChunksAPI.API API = new Api();
    /**
     * Claims are kept only in this map while the process runs, unlike FTB Chunks, which saves them
     * with the world.
     */
    private static final Map<ChunkDimPos, Claimed> CLAIMS = new HashMap<>(); // the server's
    private static final Map<UUID, TeamData> TEAM_DATA = new HashMap<>();
    // The client map: its manager for the world joined, and each dimension's claims
    private static MapManager manager = new MapManager();
    private static final Map<ResourceKey<Level>, MapDimension> DIMENSIONS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<Long, UUID>> CLIENT_CLAIMS = new HashMap<>();

    public FTBChunks() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> joined());
    }

    /** The Fabric entrypoint. */
    public static final class Fabric implements ModInitializer {
        @Override
        public void onInitialize() {
            CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
            ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joined());
        }
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ftbchunks")
                .then(Commands.literal("claim").executes(context -> claim(context, true)))
                .then(Commands.literal("unclaim").executes(context -> claim(context, false))));
    }

    private static int claim(CommandContext<CommandSourceStack> context, boolean claim) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) return 0;
        ChunkDimPos pos = new ChunkDimPos(player.level().dimension(), player.getBlockX() >> 4, player.getBlockZ() >> 4);
        Team team = FTBTeams.teamOf(player);
        Claimed now;
        synchronized (FTBChunks.class) {
            Claimed old = CLAIMS.get(pos);
            if (old != null && !old.data.getTeam().getId().equals(team.getId())) {
                context.getSource().sendFailure(Component.literal("That chunk is claimed by another team"));
                return 0;
            }
            // No cap on how many chunks a team may claim is checked here, unlike FTB Chunks, which
            // enforces one.
            now = claim ? new Claimed(pos, TEAM_DATA.computeIfAbsent(team.getId(), id -> new TeamData(team))) : null;
            if (claim) CLAIMS.put(pos, now);
            else CLAIMS.remove(pos);
        }
        send(pos, now);
        context.getSource().sendSuccess(() -> Component.literal((claim ? "Claimed" : "Unclaimed") + " chunk " + pos.x() + " " + pos.z()), false);
        return 1;
    }

    // The client joins a world: a fresh map, and every claim sent to it.
    private static void joined() {
        List<Claimed> all;
        synchronized (FTBChunks.class) {
            manager.invalidate();
            manager = new MapManager();
            DIMENSIONS.clear();
            CLIENT_CLAIMS.clear();
            all = List.copyOf(CLAIMS.values());
        }
        for (Claimed claimed : all) send(claimed.pos, claimed);
    }

    // The client's side of a chunk's claim: its map runs an update task, on the client thread.
    private static void send(ChunkDimPos pos, @Nullable Claimed claimed) {
        Minecraft mc = Minecraft.getInstance();
        Runnable task = () -> {
            MapDimension dimension = DIMENSIONS.computeIfAbsent(pos.dimension(), key -> new MapDimension(manager, key));
            new UpdateChunkFromServerTask(dimension, new UpdateChunkFromServerTask.SingleChunk(pos.x(), pos.z(), false),
                    claimed == null ? null : claimed.data.getTeam().getId(),
                    CLIENT_CLAIMS.computeIfAbsent(pos.dimension(), key -> new HashMap<>())).runMapTask();
        };
        if (mc.isSameThread()) task.run();
        else mc.execute(task);
    }

    private record TeamData(Team team) implements ChunkTeamData {
        @Override
        public Team getTeam() {
            return team;
        }

        @Override
        public boolean shouldHideClaims() {
            // Always false in this stub; in FTB Chunks it depends on the team's settings.
            return false;
        }
    }

    private record Claimed(ChunkDimPos pos, TeamData data) implements ClaimedChunk {
        @Override
        public ChunkDimPos getPos() {
            return pos;
        }

        @Override
        public ChunkTeamData getTeamData() {
            return data;
        }

        @Override
        public boolean isForceLoaded() {
            // Always false, since nothing in this stub force-loads chunks; FTB Chunks reports the
            // chunk's actual state.
            return false;
        }
    }

    private static final class Api implements FTBChunksAPI.API {
        @Override
        public boolean isManagerLoaded() {
            // Always true here, while FTB Chunks gives false until the server's claim manager
            // exists.
            return true;
        }

        @Override
        public ClaimedChunkManager getManager() {
            return () -> {
                synchronized (FTBChunks.class) {
                    return List.copyOf(CLAIMS.values());
                }
            };
        }
    }
}
