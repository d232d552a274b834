// Stand-in for Chunky Border's org.popcraft.chunkyborder.BorderData: a world's border.
package org.popcraft.chunkyborder;

import org.popcraft.chunky.shape.Shape;

public final class BorderData {
    private final Shape border;

    public BorderData(Shape border) {
        this.border = border;
    }

    public Shape getBorder() {
        return border;
    }
}
