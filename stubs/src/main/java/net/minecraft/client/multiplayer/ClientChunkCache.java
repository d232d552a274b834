// Stand-in for the host class net.minecraft.client.multiplayer.ClientChunkCache.
package net.minecraft.client.multiplayer;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkSource;

/** The chunks the client has been sent; the host puts them in and takes them out. */
public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) {
        super(level);
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    /** Told when a section's light changed; the mod's mixin hooks it, the stand-in keeps no more. */
    public void onLightUpdate(LightLayer layer, SectionPos pos) {}
}
