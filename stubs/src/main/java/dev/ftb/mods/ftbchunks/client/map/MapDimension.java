// Stand-in for FTB Chunks' dev.ftb.mods.ftbchunks.client.map.MapDimension: a dimension of the client map.
package dev.ftb.mods.ftbchunks.client.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MapDimension {
    public final ResourceKey<Level> dimension;
    private final MapManager manager;

    public MapDimension(MapManager manager, ResourceKey<Level> dimension) {
        this.manager = manager;
        this.dimension = dimension;
    }
}
