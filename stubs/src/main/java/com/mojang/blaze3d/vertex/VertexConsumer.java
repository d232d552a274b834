// Stand-in for the host class com.mojang.blaze3d.vertex.VertexConsumer.
package com.mojang.blaze3d.vertex;

/** Takes vertices one element at a time; the full form sets every element of one vertex. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    default VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return setColor(alpha << 24 | red << 16 | green << 8 | blue);
    }

    default VertexConsumer setUv1(int u, int v) {
        return this;
    }

    default VertexConsumer setUv2(int u, int v) {
        return this;
    }

    default VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(argb).setUv(u, v).setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF)
                .setUv2(light & 0xFFFF, light >> 16 & 0xFFFF).setNormal(normalX, normalY, normalZ);
    }
}
