package dev.selvevel.render;

import org.jspecify.annotations.Nullable;

/**
 * A disc, approximated by a regular polygon, and the quads that fill it.
 *
 * <p>Rectangles and convex polygons are clipped against the polygon's sides and the
 * result is fanned into quads, with texture coordinates kept linear in position.
 */
public final class Circle {
    /** The number of sides of the polygon standing in for the circle. */
    private static final int SIDES = 96;

    /** The unit circle's corners, so no point pays a cosine. */
    private static final float[] UNIT = new float[SIDES * 2];

    /** The polygon as it is cut, reused between cuts. */
    private static float[] shape = new float[SIDES * 2 + 10];

    /**
     * The second buffer; it swaps roles with shape after each side that cuts. Both are shared by
     * every Circle, so one cut must finish before another starts.
     */
    private static float[] kept = new float[SIDES * 2 + 10];

    public final float cx;

    public final float cy;

    public final float r;

    private final float[] points = new float[SIDES * 2];

    private float @Nullable [] disc;

    static {
        for (int i = 0; i < SIDES; i++) {
            double a = 2.0 * Math.PI * i / SIDES;
            UNIT[i * 2] = (float) Math.cos(a);
            UNIT[i * 2 + 1] = (float) -Math.sin(a);
        }
    }

    public Circle(float cx, float cy, float r) {
        this.cx = cx;
        this.cy = cy;
        this.r = r;
        for (int i = 0; i < SIDES; i++) {
            points[i * 2] = cx + r * UNIT[i * 2];
            points[i * 2 + 1] = cy + r * UNIT[i * 2 + 1];
        }
    }

    /**
     * The largest circle centred in the view. The last one is kept and reused while the
     * view's centre and size stay the same.
     */
    public static Circle in(MapViewport.View view) {
        float cx = view.x() + view.width() / 2f;
        float cy = view.y() + view.height() / 2f;
        float r = Math.min(view.width(), view.height()) / 2f;
        // Exact float comparison; any change in centre or radius builds a new circle.
        if (last == null || last.cx != cx || last.cy != cy || last.r != r) {
            last = new Circle(cx, cy, r);
        }

        return last;
    }

    private static @Nullable Circle last;

    /** Whether a point is inside the disc, with no allocation. */
    public boolean contains(float x, float y) {
        float dx = x - cx;
        float dy = y - cy;
        return dx * dx + dy * dy <= r * r;
    }

    /** Quad corners and their texture coordinates, two floats per corner. */
    public record Quads(float[] corners, float[] uvs) {
    }

    /**
     * The corners and texels of a rectangle's part inside the disc, or {@code null} where
     * none of it is inside.
     *
     * <p>Texture coordinates are interpolated from the rectangle's own texture rectangle,
     * so a cut corner keeps the texel under it.
     */
    public @Nullable Quads clip(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
        /* Reject rectangles that miss the disc entirely. */
        float nearX = Math.max(x0, Math.min(cx, x1)) - cx;
        float nearY = Math.max(y0, Math.min(cy, y1)) - cy;
        // A rectangle that only touches the rim is rejected.
        if (nearX * nearX + nearY * nearY >= r * r) {
            return null;
        }

        // The disc is convex, so four corners inside mean the whole rectangle is inside.
        if (contains(x0, y0) && contains(x1, y0) && contains(x0, y1) && contains(x1, y1)) {
            return new Quads(new float[]{x0, y0, x0, y1, x1, y1, x1, y0}, new float[]{u0, v0, u0, v1, u1, v1, u1, v0});
        }

        float[] local;
        // A rectangle covering the disc's bounding square reuses the cached disc.
        if (x0 <= cx - r && y0 <= cy - r && x1 >= cx + r && y1 >= cy + r) {
            /* The rectangle covers the whole disc. */
            local = disc();
        } else {
            int count = cut(x0, y0, x1, y1);
            // Fewer than three corners left is no area.
            if (count < 3) {
                return null;
            }
            local = fan(shape, count);
        }

        // Texture coordinates are linear in position. For u running 0 to 1 over x 10 to 30, du =
        // 0.05, so a corner at x = 20 gets u = 0.5.
        float du = (u1 - u0) / (x1 - x0);
        float dv = (v1 - v0) / (y1 - y0);
        float[] uvs = new float[local.length];
        for (int i = 0; i < local.length; i += 2) {
            uvs[i] = u0 + (local[i] - x0) * du;
            uvs[i + 1] = v0 + (local[i + 1] - y0) * dv;
        }

        return new Quads(local, uvs);
    }

    /** The whole disc as quad corners, built once and kept. */
    public float[] disc() {
        if (disc == null) {
            disc = fan(points, SIDES);
        }
        return disc;
    }

    /**
     * The disc's rim, as one quad per side, with texture coordinates around the centre of
     * the texture.
     *
     * @param width        the rim's width in screen units
     * @param pictureWidth the rim's width in texture units
     */
    public Quads ring(float width, float pictureWidth) {
        // The inner radius is clamped at zero. Outer corners sample radius 0.5 around the
        // texture's centre, inner corners 0.5 − pictureWidth; 0.1 gives 0.4.
        float inner = Math.max(0, r - width);
        float uvInner = 0.5f - pictureWidth;
        float[] quads = new float[SIDES * 8];
        float[] uvs = new float[SIDES * 8];
        int out = 0;
        for (int i = 0; i < SIDES; i++) {
            // The last side wraps to the first corner.
            int j = (i + 1) % SIDES;
            out = corner(quads, uvs, out, i, r, 0.5f);
            out = corner(quads, uvs, out, j, r, 0.5f);
            out = corner(quads, uvs, out, j, inner, uvInner);
            out = corner(quads, uvs, out, i, inner, uvInner);
        }
        return new Quads(quads, uvs);
    }

    private int corner(float[] quads, float[] uvs, int out, int side, float radius, float uvRadius) {
        quads[out] = cx + radius * UNIT[side * 2];
        quads[out + 1] = cy + radius * UNIT[side * 2 + 1];
        uvs[out] = 0.5f + uvRadius * UNIT[side * 2];
        uvs[out + 1] = 0.5f + uvRadius * UNIT[side * 2 + 1];
        return out + 2;
    }

    /**
     * A convex polygon cut by the disc and fanned into quads.
     *
     * @return the quad corners, or {@code null} where nothing of the polygon is inside
     */
    public float @Nullable [] clip(float[] polygon, int count) {
        boolean inside = true;
        for (int k = 0; k < count && inside; k++) {
            inside = contains(polygon[k * 2], polygon[k * 2 + 1]);
        }
        if (inside) {
            /* Wholly inside: nothing to cut. */
            return fan(polygon, count);
        }

        int left = cut(polygon, count);
        // The cut result lives in shape; fan copies it before the next cut overwrites it.
        return left < 3 ? null : fan(shape, left);
    }

    /**
     * The shared buffer {@link #cutConvex} leaves its result in; overwritten by the next
     * cut.
     */
    public static float[] cutCorners() {
        // Returns the array current now. Cuts swap or grow it, so read it again after every cut.
        return shape;
    }

    /** Cuts a convex polygon by the disc into {@link #cutCorners}, returning its corner count. */
    public int cutConvex(float[] polygon, int count) {
        return cut(polygon, count);
    }

    private int cut(float x0, float y0, float x1, float y1) {
        return cut(new float[]{x0, y0, x0, y1, x1, y1, x1, y0}, 4);
    }

    private int cut(float[] polygon, int corners) {
        // Each side adds at most one corner, so n + SIDES corners always fit.
        if (shape.length < (corners + SIDES) * 2) {
            shape = new float[(corners + SIDES) * 2];
            kept = new float[(corners + SIDES) * 2];
        }

        System.arraycopy(polygon, 0, shape, 0, corners * 2);
        int count = corners;

        /* Clip against each side of the disc's polygon in turn. */
        for (int i = 0; i < SIDES && count > 0; i++) {
            int j = (i + 1) % SIDES;
            float ax = points[i * 2];
            float ay = points[i * 2 + 1];
            float ex = points[j * 2] - ax;
            float ey = points[j * 2 + 1] - ay;
            // The centre's side of this edge, so the test works whichever way the corners wind.
            float inside = Math.signum(ex * (cy - ay) - ey * (cx - ax));

            /* Skip a side that none of the original corners lies outside of. */
            boolean cuts = false;
            // Only the original corners are tested. The cut shape stays within them, so if none
            // lies outside this side, there is nothing to cut here.
            for (int k = 0; k < corners * 2 && !cuts; k += 2) {
                cuts = inside * (ex * (polygon[k + 1] - ay) - ey * (polygon[k] - ax)) < 0;
            }

            if (cuts) {
                int keptCount = 0;
                for (int k = 0; k < count; k++) {
                    int n = (k + 1) % count;
                    float px = shape[k * 2];
                    float py = shape[k * 2 + 1];
                    float qx = shape[n * 2];
                    float qy = shape[n * 2 + 1];
                    /* How far each corner sits inside this side: negative outside. */
                    float sp = inside * (ex * (py - ay) - ey * (px - ax));
                    float sq = inside * (ex * (qy - ay) - ey * (qx - ax));

                    if (sp >= 0) {
                        kept[keptCount * 2] = px;
                        kept[keptCount * 2 + 1] = py;
                        keptCount++;
                    }

                    // The edge crosses the side: add the crossing point. For sp = 2 and sq = −1, t
                    // = 2/3.
                    if ((sp >= 0) != (sq >= 0)) {
                        float t = sp / (sp - sq);
                        kept[keptCount * 2] = px + (qx - px) * t;
                        kept[keptCount * 2 + 1] = py + (qy - py) * t;
                        keptCount++;
                    }
                }

                float[] swap = shape;
                shape = kept;
                kept = swap;
                count = keptCount;
            }
        }
        return count;
    }

    /**
     * A convex polygon fanned from its first corner into quads; an odd leftover corner
     * gives a quad with a repeated corner.
     */
    private static float[] fan(float[] polygon, int count) {
        // Gives (count − 1) / 2 quads. Five corners give (0,1,2,3) and (0,3,4,4); three corners
        // give (0,1,2,2).
        float[] corners = new float[((count - 1) / 2) * 8];
        int out = 0;
        for (int k = 1; k + 1 < count; k += 2) {
            out = corner(polygon, 0, corners, out);
            out = corner(polygon, k, corners, out);
            out = corner(polygon, k + 1, corners, out);
            out = corner(polygon, Math.min(k + 2, count - 1), corners, out);
        }
        return corners;
    }

    /** One corner out of the polygon. */
    private static int corner(float[] polygon, int at, float[] corners, int out) {
        corners[out] = polygon[at * 2];
        corners[out + 1] = polygon[at * 2 + 1];
        return out + 2;
    }
}
