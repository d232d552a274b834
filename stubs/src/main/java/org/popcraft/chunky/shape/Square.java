// Stand-in for Chunky's org.popcraft.chunky.shape.Square: a square around a centre.
package org.popcraft.chunky.shape;

import java.util.List;

import org.popcraft.chunky.util.Vector2;

public final class Square extends AbstractPolygon {
    public Square(double centerX, double centerZ, double radius) {
        super(List.of(new Vector2(centerX - radius, centerZ - radius), new Vector2(centerX + radius, centerZ - radius),
                new Vector2(centerX + radius, centerZ + radius), new Vector2(centerX - radius, centerZ + radius)));
    }

    @Override
    public String name() {
        return "square";
    }
}
