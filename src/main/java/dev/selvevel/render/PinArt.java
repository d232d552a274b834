package dev.selvevel.render;

import org.jspecify.annotations.Nullable;

/**
 * Draws the waypoint marks from plain pixel masks: standing pins, badges and icon pins.
 * A standing pin can be widened through its head to carry a longer label.
 * <p>
 * The drawing happens into flat float channels, which can be read out as ABGR for
 * uploading or as ARGB per pixel.
 */
public final class PinArt {

    /** The outline colour every mark is drawn with. */
    static final int INK = 0x101418;
    /** The face colour of a death waypoint's mark. */
    static final int DEATH_FACE = 0x2B2D31;
    /** How nearly opaque the outline is. */
    private static final float RIM_ALPHA = 0.94f;

    private PinArt() {}

    /** The pixels of a mark, as straight-alpha colour and alpha channels from 0 to 255. */
    public static final class Image {

        public final int width;
        public final int height;
        /** The red, green, blue and alpha channels of every pixel. */
        final float[] r, g, b, a;

        Image(int width, int height) {
            this.width = width;
            this.height = height;
            r = new float[width * height];
            g = new float[width * height];
            b = new float[width * height];
            a = new float[width * height];
        }

        /** Sets {@code rgb} at opacity {@code coverage} on every pixel of {@code mask}. */
        void put(boolean[] mask, int rgb, float coverage) {
            for (int i = 0; i < mask.length; i++) {
                if (mask[i]) {
                    r[i] = (rgb >> 16) & 0xFF;
                    g[i] = (rgb >> 8) & 0xFF;
                    b[i] = rgb & 0xFF;
                    a[i] = coverage * 255f;
                }
            }
        }

        /** Lays {@code rgb} of opacity {@code coverage} over what is already there. */
        void over(boolean[] mask, int rgb, float coverage) {
            for (int i = 0; i < mask.length; i++) {
                if (mask[i]) {
                    float dst = a[i] / 255f;
                    // Straight-alpha "over". When both coverage and the existing alpha are zero,
                    // out is 0 and the channels become NaN, so coverage must be above zero.
                    float out = coverage + dst * (1 - coverage);
                    r[i] = (((rgb >> 16) & 0xFF) * coverage + r[i] * dst * (1 - coverage)) / out;
                    g[i] = (((rgb >> 8) & 0xFF) * coverage + g[i] * dst * (1 - coverage)) / out;
                    b[i] = ((rgb & 0xFF) * coverage + b[i] * dst * (1 - coverage)) / out;
                    a[i] = out * 255f;
                }
            }
        }

        /** The pixels as ABGR, {@code edge} on a side, for the upload. */
        public int[] abgr(int edge) {
            // edge must be at least width and height; pixels past the image stay 0, that is fully
            // transparent.
            int[] out = new int[edge * edge];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int i = y * width + x;
                    // Channels are assumed to lie within 0 to 255 after rounding; anything larger
                    // would spill into the neighbouring byte.
                    out[y * edge + x] = (Math.round(a[i]) << 24) | (Math.round(b[i]) << 16) | (Math.round(g[i]) << 8)
                            | Math.round(r[i]);
                }
            }
            return out;
        }

        /** The pixel at ({@code x}, {@code y}) as ARGB. */
        public int argb(int x, int y) {
            int i = y * width + x;
            return (Math.round(a[i]) << 24) | (Math.round(r[i]) << 16) | (Math.round(g[i]) << 8) | Math.round(b[i]);
        }
    }

    /** A finished mark and the box its text is centred in, in pixels of the mark. */
    public record Art(Image image, float anchorX, float anchorY,
                      int labelX0, int labelY0, int labelX1, int labelY1) {}

    /** The pin a standing waypoint is drawn as; {@code death} gives it a dark face and a headstone. */
    public static Art standing(int colour, boolean death, int head, int stretch) {
        int d = standingHead(head);
        // The tip length matches the mask: SMALL_PIN has 13 + 5 = 18 rows and LARGE_PIN has 15 + 6
        // = 21.
        int tip = d == 13 ? 5 : 6;
        int face = death ? DEATH_FACE : colour;
        int w = d + 4 + stretch;
        // Three rows below the mask stay empty for the ground shadow.
        int h = d + tip + 3;
        Image image = new Image(w, h);
        int ox = 2;
        // With d 15 and no stretch, 2 + 7.5 = 9.5, the centre of the tip column 9.
        float ax = ox + (d + stretch) / 2f;
        // The bottom edge of the last mask row, where the tip ends.
        float ay = (float) (d + tip);
        // A soft shadow on the ground under the tip.
        image.over(ellipse(w, h, ax, ay - 0.5f, d * 0.26f + 0.6f, 1.3f), 0x000000, 0.28f);
        // Only the head rows are widened; the point rows are padded on both sides.
        boolean[] mask = outline(stretched(d == 13 ? SMALL_PIN : LARGE_PIN, d, stretch), w, h);
        // face() uses put, which replaces rather than blends, so the shadow must come first and is
        // overwritten wherever the pin covers it.
        face(image, mask, w, h, face);
        if (death) {
            headstone(image, ox + 1, 1, ox + d - 1 + stretch, d - 1);
        }
        // The label box spans the head, one pixel in from the image's left and top.
        return new Art(image, ax, ay, ox + 1, 1, ox + d - 1 + stretch, d - 1);
    }

    /** The width added to a standing pin so a label {@code ink} pixels wide fits its head;
     *  always an even number of pixels. */
    public static int stretchFor(int head, int ink) {
        int d = standingHead(head);
        if (ink <= d - 4) {
            return 0;
        }
        // For example, head 14 gives d 15. An ink of 11 fits (returns 0); an ink of 12 gives extra
        // 12 - 11 = 1, which returns 2.
        int extra = ink - (d - 4);
        // Rounded up to even because stretched() splits the padding of the point rows in half.
        return extra + (extra & 1);
    }

    private static String[] stretched(String[] rows, int head, int stretch) {
        if (stretch == 0) {
            return rows;
        }
        String[] out = new String[rows.length];
        // For an odd-width mask this is the central column, so the head is widened symmetrically
        // about the tip.
        int middle = rows[0].length() / 2;
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            out[y] = y < head
                ? row.substring(0, middle) + String.valueOf(row.charAt(middle)).repeat(stretch) + row.substring(middle)
                : ".".repeat(stretch / 2) + row + ".".repeat(stretch / 2);
        }
        return out;
    }

    /** A pill-shaped badge, with a caret pointing along {@code caretAngle} unless it is NaN. */
    public static Art badge(int colour, boolean death, int d, int stretch,
                            double caretAngle, int caretSize, @Nullable Image icon) {
        int face = death ? DEATH_FACE : colour;
        boolean caret = !Double.isNaN(caretAngle);
        // The 6 pixels of padding on each side leave room for the caret; any caret part beyond the
        // image is simply not drawn.
        int pad = caret ? 6 : 0;
        int w = d + stretch + pad * 2;
        int h = d + pad * 2;
        Image image = new Image(w, h);
        float cx = pad + (d + stretch) / 2f;
        float cy = pad + d / 2f;
        float r = d / 2f;
        float half = stretch / 2f;
        boolean[] mask = pill(w, h, cx, cy, r, half);
        face(image, mask, w, h, face);
        if (death) {
            headstone(image, pad + 1, pad + 1, pad + d + stretch - 1, pad + d - 1);
        } else if (icon != null) {
            sticker(image, icon, cx, cy);
        }
        if (caret) {
            float fx = (float) Math.cos(caretAngle);
            float fy = (float) Math.sin(caretAngle);
            float px = -fy;
            float py = fx;
            // Place the caret just outside the pill's edge along the bearing.
            float reach = pillReach(r, half, fx, fy);
            // 1.5 pixels past the edge leaves a gap for the caret's ink border.
            float x = cx + fx * (reach + 1.5f);
            float y = cy + fy * (reach + 1.5f);
            boolean[] m = polygon(w, h, new float[] {
                x + fx * caretSize * 0.55f, y + fy * caretSize * 0.55f,
                x - fx * caretSize * 0.4f + px * caretSize * 0.5f,
                y - fy * caretSize * 0.4f + py * caretSize * 0.5f,
                x - fx * caretSize * 0.4f - px * caretSize * 0.5f,
                y - fy * caretSize * 0.4f - py * caretSize * 0.5f
            });
            // Outline the caret only where nothing has been drawn yet.
            boolean[] rim = dilate(m, w, h);
            for (int i = 0; i < rim.length; i++) {
                // Ink goes only on the caret's one-pixel border where the image is still fully
                // transparent, so it never darkens the pill's rim or face and never covers the
                // caret itself.
                rim[i] &= !m[i] && image.a[i] < 1f;
            }
            image.put(rim, INK, 0.9f);
            // The caret always takes colour, not the dark death face.
            image.put(m, colour, 1f);
        }
        // A badge showing an icon gets an empty label box, so no text is placed on it.
        if (icon != null && !death) {
            return new Art(image, cx, cy, 0, 0, 0, 0);
        }
        return new Art(image, cx, cy, pad + 1, pad + 1, pad + d + stretch - 1, pad + d - 1);
    }

    /** The distance from the pill's centre to its edge along the direction ({@code fx}, {@code fy}),
     *  found by bisection. */
    private static float pillReach(float r, float half, float fx, float fy) {
        float lo = 0;
        float hi = r + half;
        // Twenty halvings narrow the interval to (r + half) / 2^20, far below a pixel.
        for (int i = 0; i < 20; i++) {
            float t = (lo + hi) / 2;
            float dx = Math.max(0, Math.abs(fx * t) - half);
            float dy = fy * t;
            if (dx * dx + dy * dy < r * r) {
                lo = t;
            } else {
                hi = t;
            }
        }
        // lo is the last distance found inside the pill, so the caret is never placed overlapping
        // it.
        return lo;
    }

    // -- coloured marks ---------------------------------------------------------------

    /** The diameter of an icon pin's round head: the icon's larger side plus ten, made odd. */
    public static int iconHead(Image icon) {
        int d = Math.max(icon.width, icon.height) + 10;
        // Odd, so the head's centre falls on a pixel centre: a 16-pixel icon gives 27, and ax = 2
        // + 13.5 = 15.5.
        return d % 2 == 0 ? d + 1 : d;
    }

    /** The height of an icon pin's head centre above its anchor. */
    public static float iconHeadAbove(Image icon) {
        // ay is d + 6 and the head centre sits at d / 2, so the difference is d / 2 + 6.
        return iconHead(icon) / 2f + 6;
    }

    /** The icon pin: a round head carrying the waypoint's own picture on a white-ringed sticker. */
    public static Art iconPin(Image icon, int colour) {
        int d = iconHead(icon);
        int w = d + 4;
        // 6 rows for the point and 3 more for the shadow, as in standing().
        int h = d + 6 + 3;
        Image image = new Image(w, h);
        float ax = 2 + d / 2f;
        float ay = (float) (d + 6);
        image.over(ellipse(w, h, ax, ay - 0.5f, d * 0.26f + 0.6f, 1.3f), 0x000000, 0.28f);
        // The point's triangle starts at three quarters of the head's height, so it joins the disc
        // with no gap.
        boolean[] mask = disc(w, h, ax, d / 2f, d / 2f);
        boolean[] point = polygon(w, h, new float[] {
            ax - d * 0.32f, d * 0.75f, ax + d * 0.32f, d * 0.75f, ax, (float) (d + 6)
        });
        for (int i = 0; i < mask.length; i++) {
            mask[i] |= point[i];
        }
        face(image, mask, w, h, colour);
        sticker(image, icon, ax, d / 2f);
        return new Art(image, ax, ay, 0, 0, 0, 0);
    }

    /** Copies the icon's opaque pixels onto the image, centred on ({@code cx}, {@code cy})
     *  and ringed in white. */
    private static void sticker(Image image, Image icon, float cx, float cy) {
        int w = image.width;
        int ix = Math.round(cx - icon.width / 2f);
        // Rounded so that an odd icon on a half-pixel centre still lands on whole pixels.
        int iy = Math.round(cy - icon.height / 2f);
        boolean[] shape = new boolean[image.width * image.height];
        for (int y = 0; y < icon.height; y++) {
            for (int x = 0; x < icon.width; x++) {
                // There is no bounds check here. The icon must lie wholly inside the image, which
                // the margin from iconHead() provides for the icon pin.
                shape[(iy + y) * w + ix + x] = icon.a[y * icon.width + x] >= 128;
            }
        }
        // Only the 4-neighbour fringe outside the icon becomes white, leaving the white ring one
        // pixel wide.
        boolean[] edge = grow4(shape, w, image.height);
        for (int i = 0; i < edge.length; i++) {
            edge[i] &= !shape[i];
        }
        image.put(edge, STICKER_WHITE, 1f);
        for (int y = 0; y < icon.height; y++) {
            for (int x = 0; x < icon.width; x++) {
                int s = y * icon.width + x;
                // Pixels below half alpha are left out entirely; the rest are copied fully opaque.
                if (icon.a[s] < 128) {
                    continue;
                }
                int t = (iy + y) * w + ix + x;
                image.r[t] = icon.r[s];
                image.g[t] = icon.g[s];
                image.b[t] = icon.b[s];
                image.a[t] = 255f;
            }
        }
    }

    /** An image built from packed ARGB pixels. */
    public static Image fromArgb(int width, int height, int[] argb) {
        Image image = new Image(width, height);
        for (int i = 0; i < argb.length; i++) {
            image.r[i] = (argb[i] >> 16) & 0xFF;
            image.g[i] = (argb[i] >> 8) & 0xFF;
            image.b[i] = argb[i] & 0xFF;
            // The unsigned shift keeps alpha in 0 to 255; a signed shift would make it negative
            // for alpha of 128 or more.
            image.a[i] = argb[i] >>> 24;
        }
        return image;
    }

    /** The round head's diameter of a standing pin: 15 for a head of 14 or more, else 13. */
    public static int standingHead(int head) {
        return head >= 14 ? 15 : 13;
    }

    /** An offset centring {@code size} pixels between {@code from} and {@code to}. */
    public static int centred(int from, int to, int size) {
        // For example, centred(3, 16, 7) = 3 + floorDiv(7, 2) = 6; an odd leftover puts the extra
        // pixel on the left.
        return from + Math.floorDiv(to - from - size + 1, 2);
    }

    /** Whether {@code rgb} is a light colour, judged by its luma. */
    public static boolean light(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Rec. 601 luma weights on a 0 to 255 scale.
        return 0.299 * r + 0.587 * g + 0.114 * b > 160;
    }

    /** The mark drawn flat: dark outline, the colour, a top-lit face and a shaded base. */
    private static void face(Image image, boolean[] mask, int w, int h, int colour) {
        boolean[] ring = ring(mask, w, h);
        boolean[] inside = new boolean[mask.length];
        for (int i = 0; i < mask.length; i++) {
            inside[i] = mask[i] && !ring[i];
        }
        image.put(ring, INK, RIM_ALPHA);
        image.put(inside, colour, 1f);
        // The highlight along the top-left slopes, the shade along the bottom-right.
        boolean[] top = new boolean[mask.length];
        boolean[] bottom = new boolean[mask.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!inside[i]) {
                    continue;
                }
                // Cells touching the ring on both sides, such as in a narrow part, get neither
                // tint.
                boolean ringAboveOrLeft = at(ring, w, h, x, y - 1) || at(ring, w, h, x - 1, y);
                boolean ringBelowOrRight = at(ring, w, h, x, y + 1) || at(ring, w, h, x + 1, y);
                top[i] = ringAboveOrLeft && !ringBelowOrRight;
                bottom[i] = ringBelowOrRight && !ringAboveOrLeft;
            }
        }
        image.put(top, mix(colour, 0xFFFFFF, 0.35f), 1f);
        image.put(bottom, mix(colour, 0x000000, 0.25f), 1f);
    }

    /** The small headstone drawn on a death waypoint's mark, centred in the given box. */
    private static void headstone(Image image, int x0, int y0, int x1, int y1) {
        int size = HEADSTONE.length;
        int left = centred(x0, x1, size);
        int top = centred(y0, y1, size);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int rgb = switch (HEADSTONE[y].charAt(x)) {
                    case 'd' -> 0x606070;
                    case 'g' -> 0x7E7E8F;
                    case 'W' -> 0xC2C2D1;
                    default -> -1;
                };
                // -1 marks a '.' cell, which leaves the face beneath untouched.
                if (rgb >= 0) {
                    int i = (top + y) * image.width + left + x;
                    image.r[i] = (rgb >> 16) & 0xFF;
                    image.g[i] = (rgb >> 8) & 0xFF;
                    image.b[i] = rgb & 0xFF;
                    image.a[i] = 255f;
                }
            }
        }
    }

    /**
     * t 0 gives rgb and t 1 gives other; each channel is rounded separately.
     */
    static int mix(int rgb, int other, float t) {
        int r = Math.round(((rgb >> 16) & 0xFF) * (1 - t) + ((other >> 16) & 0xFF) * t);
        int g = Math.round(((rgb >> 8) & 0xFF) * (1 - t) + ((other >> 8) & 0xFF) * t);
        int b = Math.round((rgb & 0xFF) * (1 - t) + (other & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }

    // -- shapes -----------------------------------------------------------------------

    private static boolean at(boolean[] m, int w, int h, int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h && m[y * w + x];
    }

    private static boolean[] disc(int w, int h, float cx, float cy, float r) {
        boolean[] m = new boolean[w * h];
        // The radius is pulled in a quarter pixel so that cells only grazing the circle stay out.
        float rr = (r - 0.25f) * (r - 0.25f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x + 0.5f - cx;
                float dy = y + 0.5f - cy;
                m[y * w + x] = dx * dx + dy * dy <= rr;
            }
        }
        return m;
    }

    private static boolean[] pill(int w, int h, float cx, float cy, float r, float half) {
        boolean[] m = new boolean[w * h];
        float rr = (r - 0.25f) * (r - 0.25f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = Math.max(0, Math.abs(x + 0.5f - cx) - half);
                float dy = y + 0.5f - cy;
                m[y * w + x] = dx * dx + dy * dy <= rr;
            }
        }
        return m;
    }

    private static boolean[] ellipse(int w, int h, float cx, float cy, float rx, float ry) {
        boolean[] m = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x + 0.5f - cx) / rx;
                float dy = (y + 0.5f - cy) / ry;
                m[y * w + x] = dx * dx + dy * dy <= 1;
            }
        }
        return m;
    }

    private static boolean[] polygon(int w, int h, float[] pts) {
        boolean[] m = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int hits = 0;
                for (int sy = 0; sy < 4; sy++) {
                    for (int sx = 0; sx < 4; sx++) {
                        if (inside(pts, x + (sx + 0.5f) / 4, y + (sy + 0.5f) / 4)) {
                            hits++;
                        }
                    }
                }
                // A pixel is set when at least half of its 16 subsamples fall inside.
                m[y * w + x] = hits >= 8;
            }
        }
        return m;
    }

    static boolean inside(float[] pts, float x, float y) {
        boolean in = false;
        int n = pts.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = pts[i * 2];
            float yi = pts[i * 2 + 1];
            float xj = pts[j * 2];
            float yj = pts[j * 2 + 1];
            // Even-odd crossing test. The division only runs when the edge straddles y, so yj - yi
            // is never zero there.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private static boolean[] outline(String[] rows, int w, int h) {
        boolean[] m = new boolean[w * h];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < w; x++) {
                // Each row must be at least w characters wide. Rows past the mask's end stay
                // empty.
                m[y * w + x] = rows[y].charAt(x) == '#';
            }
        }
        return m;
    }

    /** The mask's own boundary: the cells of it with any side open to the outside. */
    private static boolean[] ring(boolean[] m, int w, int h) {
        boolean[] out = new boolean[m.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (!m[i]) {
                    continue;
                }
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                // Cells on the image border count as ring, and the || short-circuits before any
                // neighbour index could fall outside the array.
                out[i] = edge || !m[i - 1] || !m[i + 1] || !m[i - w] || !m[i + w];
            }
        }
        return out;
    }

    /** Grown one cell along the four sides, for the white ring of the icon sticker. */
    private static boolean[] grow4(boolean[] m, int w, int h) {
        boolean[] out = new boolean[m.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = at(m, w, h, x, y) || at(m, w, h, x - 1, y) || at(m, w, h, x + 1, y)
                    || at(m, w, h, x, y - 1) || at(m, w, h, x, y + 1);
            }
        }
        return out;
    }

    /** Grown one cell in every direction, for the ink marking the caret's edge. */
    private static boolean[] dilate(boolean[] m, int w, int h) {
        boolean[] out = new boolean[m.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean any = false;
                for (int dy = -1; dy <= 1 && !any; dy++) {
                    for (int dx = -1; dx <= 1 && !any; dx++) {
                        any = at(m, w, h, x + dx, y + dy);
                    }
                }
                out[y * w + x] = any;
            }
        }
        return out;
    }

    // Pixel mask of the larger standing pin, '#' marking the filled cells.
    private static final String[] LARGE_PIN = {
        "........###........",
        ".....#########.....",
        "....###########....",
        "...#############...",
        "...#############...",
        "...#############...",
        "..###############..",
        "..###############..",
        "..###############..",
        "...#############...",
        "...#############...",
        "...#############...",
        "....###########....",
        ".....#########.....",
        "......#######......",
        ".......#####.......",
        ".......#####.......",
        "........###........",
        "........###........",
        ".........#.........",
        ".........#........."
    };

    // Pixel mask of the smaller standing pin, '#' marking the filled cells.
    private static final String[] SMALL_PIN = {
        ".......###.......",
        ".....#######.....",
        "....#########....",
        "...###########...",
        "...###########...",
        "..#############..",
        "..#############..",
        "..#############..",
        "...###########...",
        "...###########...",
        "....#########....",
        ".....#######.....",
        "......#####......",
        "......#####......",
        ".......###.......",
        ".......###.......",
        ".......###.......",
        "........#........"
    };

    // The white of the ring around an icon sticker.
    private static final int STICKER_WHITE = 0xF6F6F6;

    // The headstone's pixels: 'W' light, 'g' grey, 'd' dark, '.' left as it is.
    private static final String[] HEADSTONE = {
        "..gWg..",
        ".gWWWg.",
        ".WgdgW.",
        ".WWWWW.",
        ".WgdgW.",
        "ggggggg",
        "gWWWWWg"
    };

    /** The length of an icon pin's point below its round head. */
    private static final int ICON_TIP = 6;
}
