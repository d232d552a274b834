// Stand-in for the host class net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the view stands and how it is turned. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public void setPosition(Vec3 position) { this.position = position; }

    /** Turns the view: yaw about the up axis (0 looks south, +z; 90 west), then pitch (positive looks down), in degrees. */
    public void setRotation(float yRot, float xRot) {
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) Math.toRadians(-xRot), 0f);
    }

    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
}
