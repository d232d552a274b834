// Stand-in for Sable's plot (the other mod): the part of plot space a sub-level's blocks sit in.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

public final class LevelPlot {
    private final BoundingBox3ic box;

    public LevelPlot(BoundingBox3ic box) {
        this.box = box;
    }

    public BoundingBox3ic getBoundingBox() {
        return box;
    }
}
