// Stand-in for FTB Chunks' client map manager, dev.ftb.mods.ftbchunks.client.map.MapManager: one a world joined.
package dev.ftb.mods.ftbchunks.client.map;

public final class MapManager {
    private volatile boolean invalid;

    public boolean isInvalid() {
        return invalid;
    }

    /** The world was left. */
    public void invalidate() {
        invalid = true;
    }
}
