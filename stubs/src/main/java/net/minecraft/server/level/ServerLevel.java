// Stand-in for the host class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/** A server's level: its chunks (saved to the dimension's region files), border and players. */
public class ServerLevel extends Level {
    /** Where the level tells the players' clients what changed (the game's chunk map); the host sets it. */
    public static volatile @Nullable Tracker tracker;

    public interface Tracker {
        /** A new entity for the clients that see the level: the add-entity packet with its spawn data. */
        void entityAdded(ServerLevel level, Entity entity);

        /** A block changed: its block update packet, then its block entity's data packet if it has one. */
        void blockChanged(ServerLevel level, BlockPos pos);
    }

    private final MinecraftServer server;
    private final ServerChunkCache chunkCache;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, typeOf(dimension), server.registryAccess(), false, 0L);
        this.server = server;
        this.chunkCache = new ServerChunkCache(this,
                DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("region"));
    }

    private static DimensionType typeOf(ResourceKey<Level> dimension) {
        return dimension == Level.NETHER ? DimensionType.NETHER : dimension == Level.END ? DimensionType.END
                : DimensionType.OVERWORLD;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return server.getWorldSeed();
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkCache;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    @Override
    public void addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        Tracker to = tracker;
        if (to != null && !(entity instanceof Player)) to.entityAdded(this, entity);
    }

    /** Sets the block and, with flag 2, tells the clients. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (!super.setBlock(pos, state, flags)) return false;
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        Tracker to = tracker;
        if (to != null) to.blockChanged(this, pos.immutable());
    }

    public void addPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayer(ServerPlayer player) {
        removeEntity(player);
    }

    /** Writes the level's chunks to its region files. */
    public void save(boolean flush) {
        chunkCache.save(flush);
    }
}
