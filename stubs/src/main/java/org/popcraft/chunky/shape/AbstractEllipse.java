// Stand-in for Chunky's org.popcraft.chunky.shape.AbstractEllipse: a shape given by its centre and radii.
package org.popcraft.chunky.shape;

import org.popcraft.chunky.util.Vector2;

public abstract class AbstractEllipse implements Shape {
    private final Vector2 center;
    private final Vector2 radii;

    protected AbstractEllipse(Vector2 center, Vector2 radii) {
        this.center = center;
        this.radii = radii;
    }

    public Vector2 center() {
        return center;
    }

    public Vector2 radii() {
        return radii;
    }
}
