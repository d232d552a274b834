// Stand-in for the host class net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/** A server's level: its chunks (saved to the dimension's region files), border and players. */
public class ServerLevel extends Level {
    private static final int NEAR = 8; // chunks each way that a player counts as near, as for mob spawning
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

    /** A new entity: the players in this level are told of it, with its spawn data. */
    @Override
    public void addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        if (entity instanceof Player) return;
        for (ServerPlayer player : players()) player.connection.send(entity.getAddEntityPacket());
    }

    /** Puts a state in a loaded chunk; with flag 2 the players in this level are told of the change. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (!super.setBlock(pos, state, flags)) return false;
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /** The block's update packet, then its block entity's data packet if it has one, to the players in this level. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        BlockEntity entity = getBlockEntity(pos);
        ClientboundBlockEntityDataPacket data = entity == null ? null : entity.getUpdatePacket();
        for (ServerPlayer player : players()) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos.immutable(), getBlockState(pos)));
            if (data != null) player.connection.send(data);
        }
    }

    /** One tick: the clocks and entities, then each player's time near the chunks around them. */
    @Override
    public void tick() {
        super.tick();
        for (ServerPlayer player : players()) {
            int px = player.getBlockX() >> 4;
            int pz = player.getBlockZ() >> 4;
            for (int x = px - NEAR; x <= px + NEAR; x++) {
                for (int z = pz - NEAR; z <= pz + NEAR; z++) {
                    LevelChunk chunk = chunkCache.getChunkNow(x, z);
                    if (chunk != null) chunk.incrementInhabitedTime(1);
                }
            }
        }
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
