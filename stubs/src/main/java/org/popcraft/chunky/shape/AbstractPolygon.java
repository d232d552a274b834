// Stand-in for Chunky's org.popcraft.chunky.shape.AbstractPolygon: a shape given by its corners.
package org.popcraft.chunky.shape;

import java.util.List;

import org.popcraft.chunky.util.Vector2;

public abstract class AbstractPolygon implements Shape {
    private final List<Vector2> points;

    protected AbstractPolygon(List<Vector2> points) {
        this.points = List.copyOf(points);
    }

    public List<Vector2> points() {
        return points;
    }
}
