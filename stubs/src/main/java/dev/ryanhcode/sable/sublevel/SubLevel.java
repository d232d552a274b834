// Stand-in for Sable's sub-level (the other mod): a build kept in its own plot and shown at a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

public class SubLevel {
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3dc pose;
    private boolean removed;

    public SubLevel(UUID id, LevelPlot plot, Pose3dc pose) {
        this.id = id;
        this.plot = plot;
        this.pose = pose;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** The pose at the end of the last tick. */
    public Pose3dc logicalPose() {
        return pose;
    }
}
