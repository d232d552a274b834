// Stand-in for Chunky Border's org.popcraft.chunkyborder.ChunkyBorderProvider: the running add-on, once it started.
package org.popcraft.chunkyborder;

public final class ChunkyBorderProvider {
    private static ChunkyBorder instance;

    private ChunkyBorderProvider() {
    }

    public static ChunkyBorder get() {
        if (instance == null) throw new IllegalStateException("Chunky Border is not loaded");
        return instance;
    }

    static void register(ChunkyBorder chunkyBorder) {
        instance = chunkyBorder;
    }
}
