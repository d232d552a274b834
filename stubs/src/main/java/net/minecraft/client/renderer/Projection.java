// Stand-in for the host class net.minecraft.client.renderer.Projection.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** A projection matrix and the settings it was made from. */
public class Projection {
    private final Matrix4f matrix = new Matrix4f();
    private float width;
    private float height;

    /** An orthographic projection over width x height pixels, y down unless invertY, between near and far. */
    public void setupOrtho(float near, float far, float width, float height, boolean invertY) {
        this.width = width;
        this.height = height;
        if (invertY) {
            matrix.setOrtho(0, width, 0, height, near, far);
        } else {
            matrix.setOrtho(0, width, height, 0, near, far);
        }
    }

    public Matrix4f getMatrix(Matrix4f out) {
        return out.set(matrix);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }
}
