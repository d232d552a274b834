package dev.selvevel.data;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.ChunkSource;
import dev.selvevel.bake.MapPick;
import dev.selvevel.bake.TileKey;
import dev.selvevel.bake.TurnedSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * Picks a block on the map through the integrated server, so chunks the map doesn't have are
 * read from the world itself.
 */
public final class WorldSavePick {
    private final IntegratedServer server;
    private final ResourceKey<Level> dimension;
    private final ClientLevel level;

    private WorldSavePick(IntegratedServer server, ClientLevel level) {
        this.server = server;
        this.dimension = level.dimension();
        this.level = level;
    }

    /** The pick for this world, or nothing when there's no integrated server or level. */
    @Nullable public static WorldSavePick current() {
        var mc = Minecraft.getInstance();
        var server = mc.getSingleplayerServer();
        var level = mc.level;
        return server != null && level != null ? new WorldSavePick(server, level) : null;
    }

    /**
     * The world position picked at map point (`u`, `v`), worked out on the server's thread.
     * Null when the server can't answer or nothing is picked there.
     */
    public CompletableFuture<@Nullable BlockPos> pick(ChunkSource map, Facing facing, BlockLooks looks, double u, double v, boolean fogOfWar) {
        // When isRunning() is false, completes with null without queueing anything on the
        // server.
        if (!server.isRunning()) return CompletableFuture.completedFuture(null);
        return server.submit(() -> {
            if (!server.isSameThread()) return null;
            var level = server.getLevel(dimension);
            if (level == null) return null;

            // Tiles are 128 map units. floor sends negative points to the tile on their left: u =
            // -5 gives tile -1, where a cast would give 0.
            var tile = new TileKey(Integer.MIN_VALUE, (int) Math.floor(u / 128), (int) Math.floor(v / 128));
            // A fresh Source per pick, so chunks read from the server are cached only for this
            // pick.
            var pick = MapPick.fromWorldTop(new TurnedSource(new Source(map, level, this.level), facing), looks, tile, fogOfWar);
            // Any nonzero result from pick counts as nothing picked.
            if (pick.pick(u, v) != 0) return null;
            // Turn the map position back into world coordinates.
            return facing.worldPos(new BlockPos((int) Math.floor(u), pick.y, pick.z));
        }).exceptionally(e -> {
            // A failure in the server task is logged and reported as null.
            Selvevel.LOGGER.warn("Couldn't read the world's chunks at map point {}, {}", u, v, e);
            return null;
        });
    }

    /**
     * The map's own chunks first, and for the rest the server's, each read from there once.
     */
    private static final class Source implements ChunkSource {
        private final ChunkSource map;
        private final ServerLevel serverLevel;
        private final ClientLevel level;
        /** Chunks already read from the server. */
        private final Map<Long, ChunkSnapshot> read = new HashMap<>();

        Source(ChunkSource map, ServerLevel serverLevel, ClientLevel level) {
            this.map = map;
            this.serverLevel = serverLevel;
            this.level = level;
        }

        @Override public @Nullable ChunkSnapshot chunk(int x, int z) {
            var known = map.chunk(x, z);
            if (known != null) return known;
            // Load the chunk from the server at the lowest status, so nothing is generated; fromServer
            // takes only a finished chunk's blocks.
            return read.computeIfAbsent(ChunkSnapshot.key(x, z), __ -> {
                var chunk = serverLevel.getChunkSource().getChunk(x, z, ChunkStatus.EMPTY, true);
                return chunk == null ? null : ChunkSnapshot.fromServer(chunk, level);
            });
        }

        /**
         * Height limits and seen state come from the map, so server chunks are read under the same
         * limits and fog of war.
         */
        @Override public int minY() { return map.minY(); }
        @Override public int maxY() { return map.maxY(); }
        @Override public int topY() { return map.topY(); }
        @Override public int roof() { return map.roof(); }
        @Override public boolean isSeen(int x, int y, int z) { return map.isSeen(x, y, z); }
    }
}
