// Stand-in for the host class net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    /** Fired when a chunk has been put into the client level. */
    public static final Event<Load> CHUNK_LOAD =
            new Event<>(all -> (level, chunk) -> all.forEach(l -> l.onChunkLoad(level, chunk)));

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }
}
