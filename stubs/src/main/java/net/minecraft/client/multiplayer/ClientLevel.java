// Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The level the client shows: the chunks and entities the host gives it. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkCache;
    private int serverSimulationDistance = 12;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, true);
        this.connection = connection;
        this.chunkCache = new ClientChunkCache(this);
    }

    public ClientPacketListener getConnection() { return connection; }

    /** Puts an entity the server announced (or the local player) into the level. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkCache;
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof AbstractClientPlayer player) out.add(player);
        return out;
    }

    public int getServerSimulationDistance() { return serverSimulationDistance; }
    public void setServerSimulationDistance(int chunks) { serverSimulationDistance = chunks; }
}
