// Stand-in for Chunky's org.popcraft.chunky.shape.Circle: a circle around a centre.
package org.popcraft.chunky.shape;

import org.popcraft.chunky.util.Vector2;

public final class Circle extends AbstractEllipse {
    public Circle(double centerX, double centerZ, double radius) {
        super(new Vector2(centerX, centerZ), new Vector2(radius, radius));
    }

    @Override
    public String name() {
        return "circle";
    }
}
