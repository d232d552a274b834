// Stand-in for the host class com.mojang.renderpearl.api.pipeline.PrimitiveTopology.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    POINTS, LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
}
