// Stand-in for Sable's pose (the other mod): where a sub-level's plot stands in the world, turned about Y.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

/** The plot's anchor lands on {@code position}, the plot turned {@code yaw} degrees (as the game's yaw) about it. */
public record Pose3dc(Vec3 position, double yaw, Vec3 anchor) {
    /** A point in plot space, in the world. */
    public Vec3 transformPosition(Vec3 point) {
        double turn = Math.toRadians(yaw);
        Vec3 d = point.subtract(anchor);
        return position.add(d.x * Math.cos(turn) - d.z * Math.sin(turn), d.y, d.x * Math.sin(turn) + d.z * Math.cos(turn));
    }
}
