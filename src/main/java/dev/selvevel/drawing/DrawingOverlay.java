/*
 * Turns the player's drawings into screen geometry each frame and answers which drawing lies under
 * a pixel. draw() resets the quad batch and the round-panel circle, then line() and fill() break
 * strokes and areas into convex pieces, convex() winds and clips each piece and add() appends
 * quads to the growing xyz/colors buffers, which go out in one solids() call. Notes skip the batch
 * and are painted afterwards with GUI fills and text, so they land on top. The scratch polygon and
 * the batch are shared across all these calls, so only draw() may start a batch.
 */
package dev.selvevel.drawing;

import dev.selvevel.render.Circle;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.gpu.MapCanvas;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/// Draws the overlay above the tiles: lines as quads with octagonal joints
/// and caps, areas as a low-alpha fill under a rim, notes as text on a
/// translucent plate, all scissored to the panel. Lines and fills are
/// batched into one draw call; round panels clip the quads against the
/// circle so the overlay never pokes past it.
public final class DrawingOverlay {
    /**
     * Line widths in screen pixels: a stroke is a CORE-wide line over a CORE + 2 * RIM (4 px) one,
     * and a held area gets a CORE + RIM (3 px) white line under its EDGE.
     */
    public static final float CORE = 2f, RIM = 1f;
    static final float EDGE = 1f;
    /**
     * FILL_ALPHA goes into the alpha byte of an area's fill (64 of 255, about a quarter opaque);
     * PLATE is a whole ARGB colour for the note backing.
     */
    static final int FILL_ALPHA = 0x40, PLATE = 0x90000000;
    /// Reach for picking an area by its edge.
    private static final float PICK_REACH = 3f;
    /// A unit circle as an octagon, for round joints and caps.
    private static final float[] OCTAGON = new float[16];
    /**
     * Scratch x,y pairs for up to eight corners; line(), triangle() and convex() overwrite it on
     * every piece.
     */
    private final float[] polygon = new float[16];
    /**
     * Twelve floats per quad (four corners of x, y, z), sized for the same 256 quads as colors;
     * add() grows both together to keep that ratio.
     */
    private float[] xyz = new float[256 * 4 * 3];
    private int[] colors = new int[256];
    private int quads;
    private @Nullable Circle circle;

    public void draw(GuiGraphicsExtractor graphics, Font font, MapViewport.View view, List<Drawing> drawings, @Nullable Drawing preview, @Nullable Drawing highlighted, boolean notes) {
        // Set anew each frame so a square panel never clips against a circle left over from a
        // round one.
        this.circle = view.round() ? Circle.in(view) : null;
        this.quads = 0;
        graphics.enableScissor(view.x(), view.y(), view.x() + view.width(), view.y() + view.height());
        // Notes are left out here and drawn later as text; strokes and areas outside the panel are
        // culled, but the preview below is not.
        for (Drawing drawing : drawings) {
            if (drawing.kind != Drawing.Kind.NOTE && this.onScreen(view, drawing)) this.shape(view, drawing, drawing == highlighted);
        }
        if (preview != null && preview.kind != Drawing.Kind.NOTE) this.shape(view, preview, false);
        // One batched draw call.
        if (this.quads > 0) MapCanvas.of(graphics).solids(this.xyz, this.colors, this.quads);
        if (notes) {
            for (Drawing note : drawings) {
                if (note.kind == Drawing.Kind.NOTE) this.note(graphics, font, view, note, note == highlighted);
            }
        }
        graphics.disableScissor();
    }

    /// The drawing under a screen pixel; notes sit over everything, so they're
    /// tried first, newest first within each kind.
    public static @Nullable Drawing under(Font font, MapViewport.View view, List<Drawing> drawings, double x, double y, boolean notes) {
        for (boolean note : new boolean[]{true, false}) {
            for (int i = drawings.size(); i-- > 0; ) {
                Drawing drawing = drawings.get(i);
                // Equality chains left to right, so this reads (kind == NOTE) == note and each
                // pass keeps only its own kind.
                if (drawing.kind == Drawing.Kind.NOTE == note && hits(font, view, drawing, x, y, notes)) return drawing;
            }
        }
        return null;
    }

    private static boolean hits(Font font, MapViewport.View view, Drawing drawing, double x, double y, boolean notes) {
        double[] points = drawing.shown();
        int count = drawing.pointCount();
        return switch (drawing.kind) {
            // A hidden note isn't drawn, so it can't be under the cursor either.
            case NOTE -> {
                // Hidden notes aren't drawn, so they can't be picked either.
                if (!notes) yield false;
                float[] plate = plate(font, view, drawing);
                yield x >= plate[0] && x < plate[2] && y >= plate[1] && y < plate[3];
            }
            case STROKE -> {
                float reach = 5f;
                for (int i = 0; i + 1 < count; i++)
                    if (segmentDistance(x, y, view.screenX(points[i * 2]), view.screenY(points[i * 2 + 1]), view.screenX(points[i * 2 + 2]), view.screenY(points[i * 2 + 3])) <= reach)
                        yield true;
                // A one-point stroke has no segments, so the loop finds nothing and the distance
                // to the point alone decides.
                yield count == 1 && Math.hypot(x - view.screenX(points[0]), y - view.screenY(points[1])) <= reach;
            }
            case AREA -> {
                // Inside the boundary, or near it.
                boolean inside = false;
                // Even-odd ray cast: j trails i, so the pair also covers the closing edge from the
                // last point to the first. A hit within PICK_REACH of any edge returns at once,
                // even from outside.
                for (int i = 0, j = count - 1; i < count; j = i++) {
                    double ax = view.screenX(points[i * 2]), ay = view.screenY(points[i * 2 + 1]);
                    double bx = view.screenX(points[j * 2]), by = view.screenY(points[j * 2 + 1]);
                    if (segmentDistance(x, y, ax, ay, bx, by) <= PICK_REACH) yield true;
                    // The edge must straddle y, which also keeps by - ay away from zero; each
                    // crossing right of x flips inside.
                    if (ay > y != by > y && x < ax + (y - ay) * (bx - ax) / (by - ay)) inside = !inside;
                }
                yield inside;
            }
            default -> false;
        };
    }

    private static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double length = dx * dx + dy * dy;
        // Projects p onto the segment and clamps to its ends; a zero-length segment measures to a.
        // Example: a=(0,0), b=(10,0), p=(15,3) gives t=1.5, clamped to 1, so the distance is
        // hypot(5,3), about 5.83.
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / length));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    private boolean onScreen(MapViewport.View view, Drawing drawing) {
        double[] points = drawing.shown();
        // A world-space bounding box, tested against the panel with a 4 px pad so a shape just off
        // the edge but wide enough to reach it still draws.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < points.length; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minZ = Math.min(minZ, points[i + 1]);
            maxZ = Math.max(maxZ, points[i + 1]);
        }
        float pad = 4f;
        return view.screenX(maxX) + pad >= view.x() && view.screenX(minX) - pad <= view.x() + view.width()
        && view.screenY(maxZ) + pad >= view.y() && view.screenY(minZ) - pad <= view.y() + view.height();
    }

    private void shape(MapViewport.View view, Drawing drawing, boolean held) {
        int count = drawing.pointCount();
        float[] xs = new float[count], zs = new float[count];
        for (int i = 0; i < count; i++) {
            xs[i] = view.screenX(drawing.shown()[i * 2], drawing.shown()[i * 2 + 1]);
            zs[i] = view.screenY(drawing.shown()[i * 2], drawing.shown()[i * 2 + 1]);
        }
        if (drawing.kind == Drawing.Kind.AREA) {
            // Fills need three points; the drawing's own alpha byte is masked off and FILL_ALPHA
            // put in its place.
            if (count >= 3) this.fill(xs, zs, count, FILL_ALPHA << 24 | drawing.color & 0xFFFFFF);
            if (held) this.line(xs, zs, count, true, CORE + RIM, 0xFFFFFFFF);
            this.line(xs, zs, count, true, EDGE, 0xFF000000 | drawing.color);
        } else {
            // Held strokes change colour rather than growing; unheld ones
            // show a dark tint of themselves beneath the core.
            this.line(xs, zs, count, false, CORE + 2 * RIM, held ? 0xFFFFFFFF : rim(drawing.color));
            this.line(xs, zs, count, false, CORE, 0xFF000000 | drawing.color);
        }
    }

    /// An opaque colour at 30% of the given one's brightness.
    static int rim(int color) {
        // Integer division truncates: 0xFF8040 gives r=76, g=38, b=19, so the result is
        // 0xFF4C2613.
        int r = (color >> 16 & 0xFF) * 3 / 10;
        int g = (color >> 8 & 0xFF) * 3 / 10;
        int b = (color & 0xFF) * 3 / 10;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /// A chain of quads, one per segment, with an octagon on every point for
    /// round joints and caps.
    private void line(float[] xs, float[] zs, int count, boolean closed, float width, int color) {
        float half = width / 2;
        // Closed lines wrap j back to 0 for a last segment; with one point or none an open line
        // has no segments.
        for (int i = 0, n = closed ? count : count - 1; i < n; i++) {
            int j = (i + 1) % count;
            float dx = xs[j] - xs[i], dy = zs[j] - zs[i];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // Skips a zero-length segment to avoid dividing by zero; the octagons below still
            // cover its points.
            if (length < 1.0e-4f) continue;
            // The normal (-dy, dx) scaled to half the width. Example: (0,0) to (10,0) at width 4
            // gives nx=0, ny=2, so the quad is (0,2), (0,-2), (10,-2), (10,2).
            float nx = -dy / length * half, ny = dx / length * half;
            this.polygon[0] = xs[i] + nx;
            this.polygon[1] = zs[i] + ny;
            this.polygon[2] = xs[i] - nx;
            this.polygon[3] = zs[i] - ny;
            this.polygon[4] = xs[j] - nx;
            this.polygon[5] = zs[j] - ny;
            this.polygon[6] = xs[j] + nx;
            this.polygon[7] = zs[j] + ny;
            this.convex(4, color);
        }
        for (int i = 0; i < count; i++) {
            for (int v = 0; v < 8; v++) {
                // The octagon's corners lie on a circle of radius half around each point.
                this.polygon[v * 2] = xs[i] + OCTAGON[v * 2] * half;
                this.polygon[v * 2 + 1] = zs[i] + OCTAGON[v * 2 + 1] * half;
            }
            this.convex(8, color);
        }
    }

    /// Ear-clipping fill of a polygon of either winding.
    private void fill(float[] xs, float[] ys, int count, int color) {
        // Indices of the vertices not yet clipped; it shrinks by one with each ear.
        int[] ring = new int[count];
        for (int i = 0; i < count; i++) ring[i] = i;
        float twice = 0;
        // Twice the signed shoelace area; its sign picks the winding for the ear test. A zero area
        // makes every test fail, so such a polygon goes straight to the fan below.
        for (int i = 0, j = count - 1; i < count; j = i++) twice += xs[j] * ys[i] - xs[i] * ys[j];
        float winding = Math.signum(twice);
        int n = count;
        // Caps the passes at count squared so the loop always ends.
        for (int guard = 0; n > 3 && guard++ < count * count; ) {
            boolean clipped = false;
            for (int i = 0; i < n; i++) {
                int a = ring[(i + n - 1) % n], b = ring[i], c = ring[(i + 1) % n];
                // An ear must turn the polygon's way strictly and hold no other remaining vertex,
                // even one on its edge.
                if (winding * cross(xs, ys, a, b, c) <= 0 || anyInside(xs, ys, ring, n, a, b, c)) continue;
                this.triangle(xs[a], ys[a], xs[b], ys[b], xs[c], ys[c], color);
                System.arraycopy(ring, i + 1, ring, i, n - i - 1);
                n--;
                clipped = true;
                break;
            }
            // No ear anywhere (a self-crossing or degenerate ring) ends clipping; the fan below
            // also emits the last triangle once three vertices remain.
            if (!clipped) break;
        }
        // Whatever survives (a degenerate leftover) is fanned from its first survivor.
        for (int i = 1; i + 1 < n; i++)
            this.triangle(xs[ring[0]], ys[ring[0]], xs[ring[i]], ys[ring[i]], xs[ring[i + 1]], ys[ring[i + 1]], color);
    }

    private static float cross(float[] xs, float[] ys, int a, int b, int c) {
        return (xs[b] - xs[a]) * (ys[c] - ys[b]) - (ys[b] - ys[a]) * (xs[c] - xs[b]);
    }

    private static boolean anyInside(float[] xs, float[] ys, int[] ring, int count, int a, int b, int c) {
        for (int i = 0; i < count; i++) {
            int p = ring[i];
            if (p == a || p == b || p == c) continue;
            float d1 = (xs[b] - xs[a]) * (ys[p] - ys[a]) - (ys[b] - ys[a]) * (xs[p] - xs[a]);
            float d2 = (xs[c] - xs[b]) * (ys[p] - ys[b]) - (ys[c] - ys[b]) * (xs[p] - xs[b]);
            float d3 = (xs[a] - xs[c]) * (ys[p] - ys[c]) - (ys[a] - ys[c]) * (xs[p] - xs[c]);
            // Returns true unless the signs are mixed, so a point on an edge also counts as
            // inside.
            if (!((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0))) return true;
        }
        return false;
    }

    private void triangle(float x1, float z1, float x2, float z2, float x3, float z3, int color) {
        this.polygon[0] = x1;
        this.polygon[1] = z1;
        this.polygon[2] = x2;
        this.polygon[3] = z2;
        this.polygon[4] = x3;
        this.polygon[5] = z3;
        this.convex(3, color);
    }

    /// Emit a convex polygon (up to 8 corners, either winding), clipped to
    /// the round panel first.
    private void convex(int count, int color) {
        // Shoelace again: a zero area is dropped, and a positive one is reversed so every piece
        // reaches the fan or clip with the same winding.
        float twice = 0;
        for (int i = 0, j = count - 1; i < count; j = i++)
            twice += this.polygon[j * 2] * this.polygon[i * 2 + 1] - this.polygon[i * 2] * this.polygon[j * 2 + 1];
        if (twice == 0) return;
        if (twice > 0) // fans need a known winding: flip it
            for (int i = 0; i < count / 2; i++) {
                int j = count - 1 - i;
                float swapX = this.polygon[i * 2], swapY = this.polygon[i * 2 + 1];
                this.polygon[i * 2] = this.polygon[j * 2];
                this.polygon[i * 2 + 1] = this.polygon[j * 2 + 1];
                this.polygon[j * 2] = swapX;
                this.polygon[j * 2 + 1] = swapY;
            }
        float[] corners;
        if (this.circle != null) {
            // A null result means nothing of the piece falls inside the circle; otherwise the
            // corners are read as 8-float quads, like fan()'s.
            corners = this.circle.clip(this.polygon, count);
            if (corners == null) return;
        } else corners = fan(this.polygon, count);
        for (int q = 0; q + 8 <= corners.length; q += 8) this.add(corners, q, color);
    }

    /// Fan a convex polygon into quads (the batch only draws quads; a
    /// duplicated vertex closes an odd leftover triangle).
    private static float[] fan(float[] polygon, int vertexCount) {
        // Quads fan out from vertex 0 two triangles at a time: 3 corners make one quad (0,1,2,2),
        // 4 make one, 8 make three: (0,1,2,3), (0,3,4,5), (0,5,6,7).
        float[] quads = new float[(vertexCount - 1) / 2 * 8];
        int w = 0;
        for (int i = 1; i + 1 < vertexCount; i += 2)
            for (int k : new int[]{0, i, i + 1, Math.min(i + 2, vertexCount - 1)}) {
                quads[w++] = polygon[k * 2];
                quads[w++] = polygon[k * 2 + 1];
            }
        return quads;
    }

    private void add(float[] vertices, int q, int color) {
        // Doubles capacity when full; xyz grows to the new capacity times twelve.
        if (this.quads == this.colors.length) {
            this.colors = Arrays.copyOf(this.colors, this.quads * 2);
            this.xyz = Arrays.copyOf(this.xyz, this.quads * 24);
        }
        int o = this.quads * 12; // the GUI plane is flat: z stays 0
        for (int c = 0; c < 4; c++) {
            this.xyz[o + c * 3] = vertices[q + c * 2];
            this.xyz[o + c * 3 + 1] = vertices[q + c * 2 + 1];
            this.xyz[o + c * 3 + 2] = 0;
        }
        this.colors[this.quads++] = color;
    }

    /// The note's plate box on screen, centred on its anchor, followed by the
    /// text position.
    private static float[] plate(Font font, MapViewport.View view, Drawing note) {
        int width = font.width(note.text);
        // The plate is centred on the anchor and rounded to whole pixels; the box spans x-2 to
        // x+width+1 and y-2 to y+9, with the text origin in the last two slots.
        float x = Math.round(view.screenX(note.shown()[0]) - width / 2f), y = Math.round(view.screenY(note.shown()[1]) - 4);
        return new float[]{x - 2, y - 2, x + width + 1, y + 9, x, y};
    }

    private void note(GuiGraphicsExtractor graphics, Font font, MapViewport.View view, Drawing note, boolean held) {
        float[] box = plate(font, view, note);
        // Only the plate box is tested, so a note is skipped only when it lies wholly outside the
        // panel.
        if (box[2] < view.x() || box[0] > view.x() + view.width() || box[3] < view.y() || box[1] > view.y() + view.height())
            return;
        int left = (int) box[0], top = (int) box[1], right = (int) box[2], bottom = (int) box[3];
        // A held note gets a 1 px white border by filling a larger box first, under the plate.
        if (held) graphics.fill(left - 1, top - 1, right + 1, bottom + 1, 0xFFFFFFFF);
        graphics.fill(left, top, right, bottom, PLATE);
        graphics.text(font, note.text, (int) box[4], (int) box[5], 0xFF000000 | note.color, true);
    }

    static {
        for (int i = 0; i < 8; i++) {
            // Corners start half a step (22.5 degrees) round, so the octagon's sides run along the
            // axes; the sine is negated for screen y.
            double angle = 2 * Math.PI * (i + 0.5) / 8;
            OCTAGON[i * 2] = (float) Math.cos(angle);
            OCTAGON[i * 2 + 1] = (float) -Math.sin(angle);
        }
    }
}
