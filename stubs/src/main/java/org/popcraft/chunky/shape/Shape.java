// Stand-in for Chunky's org.popcraft.chunky.shape.Shape: the outline of a selection.
package org.popcraft.chunky.shape;

public interface Shape {
    String name();
}
