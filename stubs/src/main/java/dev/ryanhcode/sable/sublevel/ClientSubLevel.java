// Stand-in for Sable's client sub-level (the other mod): the client's copy, drawn at its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(UUID id, LevelPlot plot, Pose3dc pose) {
        super(id, plot, pose);
    }

    /** The pose between the last two ticks; a sub-level that stands still is where it was. */
    public Pose3dc renderPose(float partialTick) {
        return logicalPose();
    }
}
