package dev.selvevel.drawing;

import dev.selvevel.data.ImageExport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Renders map drawings into an exported image row by row. Lines and areas are rasterized per
 * row with anti-aliasing; notes are pre-rendered once as plates on a translucent black backing
 * and composited over each row they cover. Rows may be drawn from several threads. Output pixels
 * are ABGR.
 */
public final class ExportDrawings implements ImageExport.Finish {

    /** Pixels per font unit on note plates. */
    private static final int SCALE = 2;

    private record Plate(int[] argb, int width, int height, int x, int y) {
    }

    private record Shape(Drawing.Kind kind, float[] points, int color,
                         float top, float bottom, float left, float right) {
    }

    /** Shapes that reach into the export area. */
    private final List<Shape> shapes = new ArrayList<>();
    private final List<Plate> plates = new ArrayList<>();
    private final int width;
    private final int height;
    private final long top;
    /** Per worker thread scratch for one row of anti-aliasing coverage. */
    private final ThreadLocal<float[]> coverage;

    private ExportDrawings(ImageExport.Area area) {
        width = area.width();
        height = area.height();
        top = area.y();
        // Each thread that renders rows gets its own buffer one row wide. Shapes and plates are
        // only read after build().
        coverage = ThreadLocal.withInitial(() -> new float[width]);
    }

    /**
     * Gathers the finished drawings into shapes in the export area's pixel space. Unfinished
     * drawings are skipped, as are lines and areas lying wholly outside the area; notes become
     * pre-rendered plates.
     */
    public static ExportDrawings build(List<Drawing> drawings, ImageExport.Area area,
                                       ResourceManager resources,
                                       Set<String> fontOptions) {
        var out = new ExportDrawings(area);
        // Map units to export pixels. At lod 0 this is 4 pixels per unit, and at lod 2 it is 1.
        double perUnit = 4.0 / (1 << area.lod());
        // The font is only loaded when there are notes to draw.
        List<String> booked_notes = new ArrayList<>();
        for (var drawing : drawings) {
            // Only complete notes count, the same ones plate() receives, so the font is never null
            // there.
            if (drawing.kind == Drawing.Kind.NOTE && drawing.complete()) booked_notes.add(drawing.text);
        }
        var font = booked_notes.isEmpty() ? null : ExportFont.load(resources, booked_notes, fontOptions);
        // Room around a shape's points for the width of its lines.
        float pad = 8;
        for (var drawing : drawings) {
            if (!drawing.complete()) continue;
            int count = drawing.pointCount();
            float[] points = new float[count * 2];
            float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;
            for (int n = 0; n < count; ++n) {
                points[n * 2] = (float) (drawing.points[n * 2] * perUnit - area.x());
                points[n * 2 + 1] = (float) (drawing.points[n * 2 + 1] * perUnit - area.y());
                left = Math.min(left, points[n * 2]);
                right = Math.max(right, points[n * 2]);
                top = Math.min(top, points[n * 2 + 1]);
                bottom = Math.max(bottom, points[n * 2 + 1]);
            }
            if (drawing.kind == Drawing.Kind.NOTE) {
                // Notes skip the culling below; plate() drops the ones off the image.
                out.plate(font, drawing.text, points[0], points[1], drawing.color);
                continue;
            }
            // The pad of 8 must stay at least half the widest stroke in row() plus one pixel,
            // because row() skips rows outside these bounds. With no points, the sentinels keep
            // right + pad negative, so the drawing is culled.
            if (right + pad < 0 || left - pad > area.width()
                    || bottom + pad < 0 || top - pad > area.height()) continue;
            out.shapes.add(new Shape(drawing.kind, points, drawing.color,
                    top - pad, bottom + pad, left - pad, right + pad));
        }
        return out;
    }

    /**
     * Pre-renders a note's label on a translucent backing as a plate. Empty plates and plates
     * wholly off the image are not stored.
     */
    private void plate(ExportFont font, String text, float x, float y, int color) {
        String drawn = ExportFont.shaped(text);
        int width = (int) Math.ceil(font.width(text));
        // Backing box in font units, from just before the pen to just past the text width.
        int left_bound = Math.min(-2, width + 1), right_bound = Math.max(-2, width + 1);
        float[] drawn_rows = font.extent(drawn), typed_rows = font.extent(text);
        float[] drawn_ink = font.span(drawn), typed_ink = font.span(text);
        // The plate also grows to hold any ink reaching past the backing, for both the written
        // and the shaped text.
        int left = (int) Math.floor(Math.min(left_bound, Math.min(drawn_ink[0], typed_ink[0])));
        int right = (int) Math.ceil(Math.max(right_bound, Math.max(drawn_ink[1], typed_ink[1])));
        // The top is at most -2 and the bottom at least 9, so the 22 backing rows drawn below
        // always fit inside the plate.
        int top = (int) Math.floor(Math.min(-2, Math.min(drawn_rows[0], typed_rows[0])));
        int bottom = (int) Math.ceil(Math.max(9, Math.max(drawn_rows[1], typed_rows[1])));
        int plate_width = (right - left) * SCALE, plate_height = (bottom - top) * SCALE;
        // Centres the label on the note's point and puts the pen 8 pixels above it. A 20-unit
        // label is 40 pixels wide and starts 20 pixels left of x.
        int origin_x = Math.round(x - width * SCALE / 2f), origin_y = Math.round(y - 8);
        int plate_x = origin_x + left * SCALE, plate_y = origin_y + top * SCALE;
        // Plates wholly outside the image are skipped.
        if (plate_width <= 0 || plate_height <= 0
                || plate_x + plate_width <= 0 || plate_x >= this.width
                || plate_y + plate_height <= 0 || plate_y >= this.height) return;
        int[] argb = new int[plate_width * plate_height];
        // Translucent black backing, eleven font units tall from two units above the text.
        int backing_top = (-2 - top) * SCALE;
        for (int row = backing_top; row < backing_top + 22; ++row) {
            Arrays.fill(argb, row * plate_width + (left_bound - left) * SCALE,
                    row * plate_width + (right_bound - left) * SCALE, 0x90000000);
        }
        // The label itself, at the plate's scale.
        font.draw(argb, plate_width, plate_height, text, -left * SCALE, -top * SCALE, SCALE, color & 0xffffff);
        plates.add(new Plate(argb, plate_width, plate_height, plate_x, plate_y));
    }

    @Override
    public void row(int[] pixels, long y, long begin) {
        // Samples at the pixel centre, in area-relative rows.
        float py = y - top + 0.5f;
        for (var shape : shapes) {
            if (py < shape.top() || py > shape.bottom()) continue;
            if (shape.kind() == Drawing.Kind.AREA) {
                fill(pixels, shape, py, 0x40000000 | shape.color() & 0xffffff);
                line(pixels, shape, py, true, 2, 0xFF000000 | shape.color());
            } else {
                // The 8-pixel rim goes first, so the 4-pixel coloured stroke lands on top of it.
                line(pixels, shape, py, false, 8, DrawingOverlay.rim(shape.color()));
                line(pixels, shape, py, false, 4, 0xFF000000 | shape.color());
            }
        }
        // Composite the pre-rendered note plates that cover this row.
        int row = (int) Math.floor(py);
        for (var plate : plates) {
            int rel = row - plate.y();
            if (rel < 0 || rel >= plate.height()) continue;
            // Clip the plate's columns to the row buffer on both sides.
            for (int x = Math.max(0, -plate.x()); x < plate.width() && plate.x() + x < pixels.length; ++x) {
                int source = plate.argb()[rel * plate.width() + x];
                int target = pixels[plate.x() + x];
                pixels[plate.x() + x] = over(target, source);
            }
        }
    }

    /**
     * Draws a shape's outline on a row, anti-aliased, taking the strongest coverage where
     * segments overlap.
     */
    private void line(int[] pixels, Shape shape, float py, boolean closed, float line_width, int argb) {
        float margin = line_width / 2;
        float[] points = shape.points();
        int count = points.length / 2;
        // Per-pixel maximum coverage across segments; only the touched span is cleared and blended.
        float[] cover = coverage.get();
        int dirty_left = Integer.MAX_VALUE, dirty_right = Integer.MIN_VALUE;
        for (int segment = 0, last = closed ? count : count - 1; segment < last; ++segment) {
            // Wraps to the first point, closing the outline when closed is set.
            int next = (segment + 1) % count;
            float ax = points[segment * 2], ay = points[segment * 2 + 1];
            float bx = points[next * 2], by = points[next * 2 + 1];
            if (py < Math.min(ay, by) - margin - 1 || py > Math.max(ay, by) + margin + 1) continue;
            float t_begin = 0, t_end = 1;
            // Clip the segment to the rows within margin + 1 of py. Near-horizontal segments keep
            // their whole length.
            if (Math.abs(by - ay) > 1e-4f) {
                float a = (py - margin - 1 - ay) / (by - ay), b = (py + margin + 1 - ay) / (by - ay);
                t_begin = Math.max(0, Math.min(a, b));
                t_end = Math.min(1, Math.max(a, b));
            }
            float left = ax + (bx - ax) * t_begin, right = ax + (bx - ax) * t_end;
            int row_left = Math.max(0, (int) Math.floor(Math.min(left, right) - margin - 1));
            int row_right = Math.min(width - 1, (int) Math.ceil(Math.max(left, right) + margin + 1));
            if (row_left > row_right) continue;
            // The per-thread buffer still holds values from earlier rows and shapes, so each cell
            // is zeroed the first time a segment reaches it. This keeps every cell in [dirty_left,
            // dirty_right] current, and gaps between segments are cleared too.
            if (dirty_left > dirty_right) {
                Arrays.fill(cover, row_left, row_right + 1, 0);
                dirty_left = row_left;
                dirty_right = row_right;
            } else {
                if (row_left < dirty_left) Arrays.fill(cover, row_left, dirty_left, 0);
                if (row_right > dirty_right) Arrays.fill(cover, dirty_right + 1, row_right + 1, 0);
                dirty_left = Math.min(dirty_left, row_left);
                dirty_right = Math.max(dirty_right, row_right);
            }
            float dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
            for (int x = row_left; x <= row_right; ++x) {
                float px = x + 0.5f;
                // Projects the pixel centre onto the segment and clamps it to the ends. A
                // zero-length segment is measured as a point.
                float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / length));
                float distance = (float) Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
                // Full coverage within half the stroke width, fading to zero over one pixel. With
                // width 4, a distance of 1.5 gives 1, 2.0 gives 0.5, and 2.5 or more gives 0.
                float coverage = Math.max(0, Math.min(1, line_width / 2 + 0.5f - distance));
                if (coverage > cover[x]) cover[x] = coverage;
            }
        }
        int alpha = argb >>> 24;
        for (int x = dirty_left; x <= dirty_right; ++x) {
            if (cover[x] <= 0) continue;
            // The stroke's alpha is scaled by coverage, so edge pixels blend partly.
            pixels[x] = over(pixels[x], Math.round(alpha * cover[x]) << 24 | argb & 0xffffff);
        }
    }

    /** A shape's interior at a row, even-odd scanline, blended over the image beneath. */
    private void fill(int[] pixels, Shape shape, float py, int argb) {
        float[] points = shape.points();
        int count = points.length / 2;
        float[] crossings = new float[count];
        int found = 0;
        for (int n = 0, previous = count - 1; n < count; previous = n++) {
            float ay = points[n * 2 + 1], by = points[previous * 2 + 1];
            // The half-open test counts a vertex lying exactly on the row once and skips
            // horizontal edges, so the division below never divides by zero.
            if ((ay > py) == (by > py)) continue;
            crossings[found++] = points[n * 2] + (py - ay) * (points[previous * 2] - points[n * 2]) / (by - ay);
        }
        Arrays.sort(crossings, 0, found);
        // Crossings are paired as inside spans. An unpaired last crossing is ignored.
        for (int i = 0; i + 1 < found; i += 2) {
            // Only pixels whose centres x + 0.5 fall between the paired crossings are filled. A
            // crossing at 3.2 gives begin 3, and one at 7.9 gives end 7.
            int begin = Math.max(0, (int) Math.ceil(crossings[i] - 0.5f));
            int end = Math.min(width - 1, (int) Math.floor(crossings[i + 1] - 0.5f));
            for (int x = begin; x <= end; ++x) pixels[x] = over(pixels[x], argb);
        }
    }

    /** Blends an ARGB source over an ABGR destination; the result is opaque ABGR. */
    private static int over(int destination, int source) {
        int alpha = source >>> 24;
        if (alpha == 0) return destination;
        // The source red goes to the low byte of the ABGR destination. For example, 0x80FF0000
        // over 0xFF000000 gives red (255*128)/255 = 128, so the result is 0xFF000080.
        int r = ((source >> 16 & 0xff) * alpha + (destination & 0xff) * (255 - alpha)) / 255;
        int g = ((source >> 8 & 0xff) * alpha + (destination >> 8 & 0xff) * (255 - alpha)) / 255;
        int b = ((source & 0xff) * alpha + (destination >> 16 & 0xff) * (255 - alpha)) / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }
}
