package dev.selvevel.render;

import dev.selvevel.Selvevel;
import dev.selvevel.Projection;
import dev.selvevel.addon.AddonLayers;
import dev.selvevel.api.DimensionId;
import dev.selvevel.api.LayerContent;
import dev.selvevel.api.MapLine;
import dev.selvevel.api.Marker;
import dev.selvevel.api.ResourceId;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.Sampling;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * Draws the marker and line layers contributed by addons onto a map - a marker is an
 * icon or dot with an optional label at a world position, a line a stroked path. The
 * {@link MapViewport} view places them, so they follow the map through pan, zoom and
 * rotation.
 */
public final class AddonOverlay {
    /**
     * Observer of what one frame draws, so the overlay's transform-and-draw code can be
     * checked as data.
     */
    public interface Probe {
        /** Start of a frame's line list. */
        void frame(boolean fullscreen);

        /** The view used by the marker frame that follows. */
        void view(boolean fullscreen, MapViewport.View viewport);

        /**
         * Records a marker that was drawn. {@code tile} is {@code -1} for the built-in dot.
         */
        void marker(boolean fullscreen, AddonLayers.Layer layer, int index,
                float x, float y, int tile);

        /** Records a line that recorded at least one piece. */
        void line(boolean fullscreen, AddonLayers.Layer layer, int index);

        /**
         * Captures the geometry buffer. This runs even when the count is zero.
         */
        void drawn(boolean fullscreen, boolean solids,
                float[] vertices, int[] colors, int count);
    }

    /** The active probe, or {@code null} when nothing observes the frames. */
    public static @Nullable Probe probe;

    /** Outline drawn around a dot. */
    private static final int OUTLINE = 0xE0101418;
    /** Backing plate behind a label so the letters read over any terrain. */
    private static final int PLATE = 0x90000000;
    /** Collision cell size for fullscreen labels. */
    private static final int LABEL_CELL = 4;

    /** Width added on each side of a line by its darker rim. */
    private static final float RIM = 1.0F;

    /**
     * Segment-end cap: a regular octagon, as unit offsets (x, y pairs) around the
     * vertex.
     */
    private static final float[] OCTAGON = new float[16];
    static {
        for (int i = 0; i < 8; i++) {
            // Corner 0 sits at 22.5 degrees and each next one 45 degrees on, so flat sides face
            // the axes. Sin is negated because screen y grows downward.
            double angle = 2 * Math.PI * (i + 0.5) / 8;
            OCTAGON[i * 2] = (float) Math.cos(angle);
            OCTAGON[i * 2 + 1] = (float) -Math.sin(angle);
        }
    }

    /** Number of recordings each ring cycles through. */
    public static final int RING = 4;
    /** First-allocation size in quads; doubles up to the budget. */
    private static final int FIRST = 64;
    /** Frames a grown recording must stay well below its size before it shrinks back. */
    private static final int SHRINK_AFTER = 60;

    /**
     * One frame's recorded quads: four corners of positions, optional texture
     * coordinates and one color per quad, grown on demand up to a budget, drawn, then
     * reused.
     */
    private static final class Quads {
        final int budget;
        float[] xyz;
        /** Texture coordinates, siblings of {@link #xyz}; untextured stores leave this {@code null}. */
        float @Nullable [] uvs;
        int[] colors;
        int count;

        /** Consecutive frames the recording stayed far below its capacity. */
        int idle;

        Quads(boolean textured, int budget) {
            this.budget = budget;
            this.xyz = new float[FIRST * 4 * 3];
            this.uvs = textured ? new float[FIRST * 4 * 2] : null;
            this.colors = new int[FIRST];
        }

        /**
         * Reserves room for {@code more} further quads, growing toward the budget;
         * {@code false} means the budget is reached and the caller stops drawing.
         */
        boolean room(int more) {
            // A request over the budget changes nothing and grows no array.
            int need = count + more;
            if (need > budget) {
                return false;
            }
            if (need > colors.length) {
                // Grows to double the capacity, or to the need if that is larger, never past the
                // budget. From 64 quads, a need of 65 gives 128.
                int n = Math.min(budget, Math.max(colors.length * 2, need));
                xyz = Arrays.copyOf(xyz, n * 4 * 3);
                if (uvs != null) {
                    uvs = Arrays.copyOf(uvs, n * 4 * 2);
                }
                colors = Arrays.copyOf(colors, n);
            }
            return true;
        }

        /**
         * Shrinks an oversized recording back after a spike, once it has used under a
         * quarter of its capacity for {@link #SHRINK_AFTER} frames in a row.
         */
        void settle() {
            // No shrink is needed when the recording is at its first size or this frame used at
            // least a quarter of it. Either case restarts the idle count.
            if (colors.length <= FIRST || count * 4 >= colors.length) {
                idle = 0;
                return;
            }
            if (++idle < SHRINK_AFTER) {
                return;
            }
            // Shrinks to twice this frame's count, never below FIRST. A capacity of 1024 holding
            // 100 quads drops to 200. Fresh arrays suffice because the next frame resets count and
            // rewrites them.
            int n = Math.max(FIRST, count * 2);
            xyz = new float[n * 4 * 3];
            if (uvs != null) {
                uvs = new float[n * 4 * 2];
            }
            colors = new int[n];
            idle = 0;
        }

        /** Bytes held across the three arrays. */
        long bytes() {
            return xyz.length * 4L
                    + (uvs == null ? 0 : uvs.length * 4L)
                    + colors.length * 4L;
        }
    }

    /**
     * Opens the next ring slot for recording, allocating it on first use and emptying
     * it otherwise.
     */
    private static Quads next(Quads[] ring, int turn, boolean textured, int budget) {
        Quads quads = ring[turn];
        if (quads == null) {
            quads = new Quads(textured, budget);
            ring[turn] = quads;
            // Marks memory as held so any() can free it once every layer closes.
            holding = true;
        }
        quads.count = 0;
        return quads;
    }

    // Ring owners, shared by every overlay instance.
    private static final Quads[] MARKERS = new Quads[RING];
    private static final Quads[] LINES = new Quads[RING];
    private static int markerTurn;
    private static int lineTurn;
    /** Any ring allocated: sessions that never loaded a layer keep the overlay free. */
    private static boolean holding;
    /**
     * Most markers drawn in one view per frame; the rest are skipped and one warning
     * per session says so.
     */
    private static final int MAX_MARKERS = 8192;

    /** One warning per session for markers and lines over their limits. */
    private static boolean markersOverSaid;
    private static boolean linesOverSaid;
    /** A frame's drawn markers that need labels in fullscreen. */
    private static Marker[] labels = new Marker[16];
    // The labels' projected points ride along: the third slot is the marker's
    // half-size, so the caption clears an oversized icon.
    private static float[] labelAt = new float[16 * 3];
    // Reused scratch for the current line's projected screen points.
    private static double[] sx = new double[64];
    private static double[] sy = new double[64];
    /** Scratch polygon for one stroke piece or cap: up to eight corners. */
    private static final float[] POLYGON = new float[16];

    public static long heldBytes() {
        long bytes = 0;
        for (Quads quads : MARKERS) {
            bytes += quads == null ? 0 : quads.bytes();
        }
        for (Quads quads : LINES) {
            bytes += quads == null ? 0 : quads.bytes();
        }
        // The label arrays, and 16 bytes per screen point across sx and sy.
        return bytes + labels.length * 4L + labelAt.length * 4L + sx.length * 16L;
    }

    // Only the latest parsed dimension is memoized.
    private @Nullable String dimensionText;
    private @Nullable DimensionId dimension;

    /**
     * Parses a dimension id, or returns {@code null} when it is not a valid one.
     */
    public @Nullable DimensionId dimension(String worldId) {
        // A null cache never equals worldId, so the first call always parses. An invalid id is
        // memoized as null like a valid one.
        if (!worldId.equals(dimensionText)) {
            dimensionText = worldId;
            try {
                dimension = DimensionId.of(worldId);
            } catch (IllegalArgumentException e) {
                dimension = null;
            }
        }
        return dimension;
    }

    /** Whether any layer is open; releases the held memory when none is. */
    public static boolean any() {
        if (!AddonLayers.open().isEmpty()) {
            return true;
        }
        if (holding) {
            release();
        }
        return false;
    }

    /**
     * Frees every ring and the reused scratch arrays once no layer is open. A
     * reopened layer allocates fresh.
     */
    private static void release() {
        // Rings and scratch go back to their first sizes, and the next frame with a layer
        // allocates again.
        Arrays.fill(MARKERS, null);
        Arrays.fill(LINES, null);
        labels = new Marker[16];
        labelAt = new float[16 * 3];
        sx = new double[64];
        sy = new double[64];
        holding = false;
    }

    // The current view, kept for the frame's loop as plain fields rather than passed params.
    private double centerU;
    private double centerV;
    private double zoom;
    private double cos;
    private double sin;
    private double middleX;
    private double middleY;

    /** The current view's round window, or null for a rectangular panel. */
    private @Nullable Circle circle;

    /**
     * Stamps the frame's view into the fields the per-point transforms read, with
     * cos/sin computed once per frame.
     */
    private void place(MapViewport.View v, GuiGraphicsExtractor g) {
        centerU = v.centerU();
        centerV = v.centerV();
        zoom = v.zoom();
        // A zero turn gives exact 1 and 0, so an unrotated view adds no trigonometric rounding.
        cos = v.turn() == 0 ? 1 : Math.cos(v.turn());
        sin = v.turn() == 0 ? 0 : Math.sin(v.turn());
        middleX = v.x() + v.width() / 2.0;
        middleY = v.y() + v.height() / 2.0;
        circle = v.round() ? Circle.in(v) : null;
        z = 0;
    }

    /** Projects a projection-UV point to screen pixels for the current view. */
    private double screenX(double u, double v) {
        // Rotates the offset from the view center by the turn, then scales it by zoom. With no
        // turn and zoom 2, u ten past centerU lands 20 pixels right of middleX.
        return middleX + ((u - centerU) * cos - (v - centerV) * sin) * zoom;
    }

    private double screenY(double u, double v) {
        return middleY + ((u - centerU) * sin + (v - centerV) * cos) * zoom;
    }

    /**
     * Draws the shown layers' markers in the given dimension. Labels are drawn only
     * when {@code fullscreen}.
     */
    public void drawMarkers(GuiGraphicsExtractor g, MapViewport.View v, @Nullable DimensionId dimension,
            boolean fullscreen) {
        List<AddonLayers.Layer> layers = AddonLayers.open();
        if (layers.isEmpty() || dimension == null) {
            return;
        }
        // Synced before any layer's content is read this frame.
        AddonLayers.sync();
        Probe probe = AddonOverlay.probe;
        if (probe != null) {
            probe.view(fullscreen, v);
        }
        place(v, g);
        // Each marker records at most two quads: an icon takes one, a dot and its outline take
        // two. Capping drawn at MAX_MARKERS therefore keeps every room(2) call inside this budget.
        Quads quads = next(MARKERS, markerTurn, true, MAX_MARKERS * 2);
        // Each call takes the next of RING slots, so a slot is rewritten only after RING - 1
        // further calls.
        markerTurn = (markerTurn + 1) % RING;
        MarkerAtlas.startDraw();
        int drawn = 0;
        int labelCount = 0;
        // The GUI scale is clamped to at least 1; dots use it to pick their atlas size in device
        // pixels.
        double gui = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        double left = v.x();
        double top = v.y();
        double right = v.x() + v.width();
        double bottom = v.y() + v.height();
        Circle circle = this.circle;
        smallMarkers: for (int l = 0; l < layers.size(); l++) {
            AddonLayers.Layer layer = layers.get(l);
            if (!layer.shown()) continue;
            List<Marker> markers = layer.content().markers();
            for (int i = 0; i < markers.size(); i++) {
                Marker marker = markers.get(i);
                DimensionId in = marker.dimension();
                // The identity test runs first, so the common case of the same instance skips
                // equals.
                if (in != dimension && !in.equals(dimension)) continue;
                double u = Projection.u(marker.x(), marker.z());
                double v2 = Projection.v(marker.x(), marker.y(), marker.z());
                double x = screenX(u, v2);
                double y = screenY(u, v2);
                // An icon's footprint is its 11-texel tile at the marker's scale; a dot's
                // is its half size plus the outline. An icon that isn't visible falls
                // back to the dot only when the atlas lacks it.
                Optional<ResourceId> icon = marker.icon();
                double dotHalf = marker.size() / 2.0 + 1;
                // An icon spans 11 texels at the marker's texel scale. A dot spans its size plus 1
                // pixel of outline on each side.
                double iconHalf = icon.isPresent() ? 11F * Radar.texel(marker.size(), 11) / 2.0 : dotHalf;
                boolean iconShows = icon.isPresent() && shows(x, y, iconHalf, left, top, right, bottom, circle);
                boolean dotShows = shows(x, y, dotHalf, left, top, right, bottom, circle);
                // Skip when neither footprint shows. Also skip when an icon is off-view but
                // present in the atlas: the dot stands in only for an icon the atlas lacks, not
                // for one that is merely out of view.
                if ((!iconShows && !dotShows) || (icon.isPresent() && !iconShows
                        && !MarkerAtlas.missing(icon.get()))) {
                    continue;
                }
                // The cap is checked before recording, so exactly MAX_MARKERS markers draw. The
                // labeled break then leaves every remaining layer too, not just this one.
                if (drawn == MAX_MARKERS) {
                    if (!markersOverSaid) {
                        markersOverSaid = true;
                        Selvevel.LOGGER.warn("Addons' layers have more than {} markers in a map's view;"
                                        + " from {}'s layer {} on, the rest aren't drawn", MAX_MARKERS,
                                layer.modId(), layer.layerName());
                    }
                    break smallMarkers;
                }
                int tile = iconShows ? MarkerAtlas.tile(icon.get()) : -1;
                // With no tile, the dot stands in, but only if the dot's own footprint shows.
                if (tile == -1 && !dotShows) continue;
                double half = tile != -1 ? iconHalf : dotHalf;
                float fx = (float) x;
                float fy = (float) y;
                marker(quads, marker, tile, fx, fy, (float) half, gui);
                drawn++;
                if (probe != null) {
                    probe.marker(fullscreen, layer, i, fx, fy, tile);
                }
                if (fullscreen && !marker.label().isEmpty()) {
                    // Labels double in step with labelAt, which stores three floats per label.
                    if (labelCount == labels.length) {
                        labels = Arrays.copyOf(labels, labelCount * 2);
                        labelAt = Arrays.copyOf(labelAt, labelCount * 3 * 2);
                    }
                    labels[labelCount] = marker;
                    labelAt[labelCount * 3] = fx;
                    labelAt[labelCount * 3 + 1] = fy;
                    labelAt[labelCount * 3 + 2] = (float) half;
                    labelCount++;
                }
            }
        }
        if (probe != null) {
            probe.drawn(fullscreen, false, quads.xyz, quads.colors, quads.count);
        }
        if (quads.count > 0) {
            g.enableScissor(v.x(), v.y(), v.x() + v.width(), v.y() + v.height());
            MapCanvas.of(g).rectsKept(MarkerAtlas.texture(), Sampling.CLAMP_CRISP, quads.xyz, quads.uvs,
                    quads.colors, quads.count);
            if (labelCount > 0) {
                Font font = Minecraft.getInstance().font;
                clearTaken(v);
                // Layer order is priority order: the first label to claim cells keeps them.
                for (int i = 0; i < labelCount; i++) {
                    label(g, font, labels[i], labelAt[i * 3], labelAt[i * 3 + 1], labelAt[i * 3 + 2]);
                    // Drops the reference so the reused array doesn't hold markers past this
                    // frame.
                    labels[i] = null;
                }
            }
            g.disableScissor();
        }
        quads.settle();
    }

    /**
     * Whether a marker whose screen footprint is {@code half} around {@code (x, y)} is
     * drawn: against the rectangular view's edges, or, for a round view, wholly inside
     * the panel and the circle.
     */
    private static boolean shows(
            double x,
            double y,
            double half,
            double left,
            double top,
            double right,
            double bottom,
            @Nullable Circle circle) {
        if (circle == null) {
            // A rectangular view accepts partial overlap, leaving the scissor to trim the edge.
            return x + half > left && x - half < right && y + half > top && y - half < bottom;
        }
        // All four corners inside the circle put the whole square inside it.
        if (x - half < left || x + half > right || y - half < top || y + half > bottom) {
            return false;
        }
        float x0 = (float) (x - half);
        float y0 = (float) (y - half);
        float x1 = (float) (x + half);
        float y1 = (float) (y + half);
        return circle.contains(x0, y0) && circle.contains(x1, y0)
                && circle.contains(x0, y1) && circle.contains(x1, y1);
    }

    private void marker(Quads quads, Marker m, int tile, float x, float y, float half, double gui) {
        quads.room(2);
        if (tile != -1) {
            // The atlas is 256 texels square. A tile at texel 22 starts at u 22 / 256.
            float u0 = MarkerAtlas.tileX(tile) / 256F;
            float v0 = MarkerAtlas.tileY(tile) / 256F;
            float side = 11F / 256F;
            rect(quads, x - half, y - half, x + half, y + half, u0, v0, u0 + side, v0 + side, -1);
            return;
        }
        float size = m.size();
        // The outline dot is recorded first and 2 pixels larger, so the colored dot leaves a 1
        // pixel ring around it. Both are forced opaque.
        dot(quads, x, y, size + 2, gui, OUTLINE);
        dot(quads, x, y, size, gui, 0xFF000000 | m.rgb());
    }

    /**
     * A filled dot as a textured rect from the marker atlas, picked for its size in
     * device pixels and tinted with {@code argb}.
     */
    private void dot(Quads quads, float x, float y, float size, double gui, int argb) {
        // The atlas dot is picked for device pixels, size times GUI scale, but drawn at GUI size.
        float screen = (float) (size * gui);
        float u0 = MarkerAtlas.dotX(screen) / 256F;
        float v0 = MarkerAtlas.dotY() / 256F;
        float side = MarkerAtlas.dotSize(screen) / 256F;
        float half = size / 2;
        rect(quads, x - half, y - half, x + half, y + half, u0, v0, u0 + side, v0 + side, argb);
    }

    /**
     * One textured quad onto the recording, with one color for the whole quad.
     */
    private void rect(Quads q, float x0, float y0, float x1, float y1,
                      float u0, float v0, float u1, float v1, int argb) {
        // Corners run (x0,y0), (x0,y1), (x1,y1), (x1,y0), with matching texture corners. Needs a
        // textured recording, whose uvs array is non-null.
        int i = q.count++;
        float[] xyz = q.xyz;
        float[] uvs = q.uvs;
        int p = i * 12;
        xyz[p] = x0; xyz[p + 1] = y0; xyz[p + 2] = z;
        xyz[p + 3] = x0; xyz[p + 4] = y1; xyz[p + 5] = z;
        xyz[p + 6] = x1; xyz[p + 7] = y1; xyz[p + 8] = z;
        xyz[p + 9] = x1; xyz[p + 10] = y0; xyz[p + 11] = z;
        int t = i * 8;
        uvs[t] = u0; uvs[t + 1] = v0;
        uvs[t + 2] = u0; uvs[t + 3] = v1;
        uvs[t + 4] = u1; uvs[t + 5] = v1;
        uvs[t + 6] = u1; uvs[t + 7] = v0;
        q.colors[i] = argb;
    }

    /**
     * The recording's depth: every vertex is emitted at this plane, reset to 0 each frame.
     */
    private float z;

    /**
     * Captions a marker below it on a backing plate, unless an earlier label already
     * holds any of its cells.
     */
    private void label(GuiGraphicsExtractor g, Font font, Marker marker, float x, float y, float half) {
        String text = marker.label();
        int w = font.width(text);
        int left = Math.round(x - w / 2.0f);
        // The caption starts 2 pixels below the marker's footprint, so a large icon pushes it
        // further down.
        int top = Math.round(y + half + 2);
        // The claimed rect is exactly the plate drawn below: 2 pixels either side of the text, 1
        // above and 9 down.
        if (!take(left - 2, top - 1, left + w + 2, top + 9)) {
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(left, top);
        g.fill(-2, -1, w + 2, 9, PLATE);
        g.text(font, text, 0, 0, 0xFFFFFFFF, false);
        g.pose().popMatrix();
    }

    // One stamp grid per frame: a cell is taken when it holds this frame's stamp.
    private int[] taken = new int[0];
    private int takenX;
    private int takenY;
    private int takenColumns;
    private int takenRows;
    private int stamp;

    /**
     * Sizes the grid to the view and opens a fresh stamp.
     */
    private void clearTaken(MapViewport.View v) {
        takenX = v.x();
        takenY = v.y();
        // Two extra cells per axis cover partial cells at both edges. A width of 10 gives 10 / 4 +
        // 2 = 4 columns.
        takenColumns = v.width() / LABEL_CELL + 2;
        int rows = v.height() / LABEL_CELL + 2;
        // The grid only ever grows; takenColumns and takenRows bound the part in use this frame.
        if (taken.length < takenColumns * rows) {
            taken = new int[takenColumns * rows];
        }
        takenRows = rows;
        // Cells start at 0 and hold past stamps, so stamp 0 would count every untouched cell as
        // taken. When the counter wraps around to 0, the grid is wiped and counting restarts at 1.
        if (++stamp == 0) {
            Arrays.fill(taken, 0);
            stamp = 1;
        }
    }

    /** Claims the rect's cells if they are all free; one occupied cell drops the whole label. */
    private boolean take(int x0, int y0, int x1, int y1) {
        // Edges are half-open (x1 - 1), and floorDiv rounds negatives down. With takenX 0, the
        // span 3..12 covers cells 0 to 2. Cells outside the grid are clamped off.
        int c0 = Math.max(0, Math.floorDiv(x0 - takenX, LABEL_CELL));
        int c1 = Math.min(takenColumns - 1, Math.floorDiv(x1 - 1 - takenX, LABEL_CELL));
        int r0 = Math.max(0, Math.floorDiv(y0 - takenY, LABEL_CELL));
        int r1 = Math.min(takenRows - 1, Math.floorDiv(y1 - 1 - takenY, LABEL_CELL));
        // A rect wholly outside the grid claims nothing, and its label is dropped.
        if (c0 > c1 || r0 > r1) {
            return false;
        }
        // All cells are checked before any is written, so a refused label leaves the grid
        // untouched.
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (taken[r * takenColumns + c] == stamp) {
                    return false;
                }
            }
        }
        for (int r = r0; r <= r1; r++) {
            Arrays.fill(taken, r * takenColumns + c0, r * takenColumns + c1 + 1, stamp);
        }
        return true;
    }

    /**
     * Draws the shown layers' lines in the given dimension.
     */
    public void drawLines(GuiGraphicsExtractor g, MapViewport.View v, @Nullable DimensionId dimension,
            boolean fullscreen) {
        List<AddonLayers.Layer> layers = AddonLayers.open();
        if (layers.isEmpty() || dimension == null) {
            return;
        }
        AddonLayers.sync();
        Probe probe = AddonOverlay.probe;
        if (probe != null) {
            probe.frame(fullscreen);
        }
        place(v, g);
        // A budget of 32768 quads, the figure the over-limit warning below reports as pieces.
        Quads quads = next(LINES, lineTurn, false, 16384 * 2);
        lineTurn = (lineTurn + 1) % RING;
        heavyLines: for (int l = 0; l < layers.size(); l++) {
            AddonLayers.Layer layer = layers.get(l);
            if (!layer.shown()) continue;
            LayerContent content = layer.content();
            List<MapLine> lines = content.lines();
            for (int i = 0; i < lines.size(); i++) {
                MapLine line = lines.get(i);
                DimensionId in = line.dimension();
                if (in != dimension && !in.equals(dimension)) continue;
                int before = quads.count;
                if (!line(quads, v, line)) {
                    // Drop the line that ran out of room whole; what was recorded before it
                    // still draws below.
                    quads.count = before;
                    if (!linesOverSaid) {
                        linesOverSaid = true;
                        Selvevel.LOGGER.warn("Addons' layers have more lines in a map's view than"
                                        + " it draws a frame ({} pieces);"
                                        + " from {}'s layer {} on, the rest aren't drawn",
                                32768, layer.modId(), layer.layerName());
                    }
                    break heavyLines;
                }
                // The count moves exactly when a piece was recorded.
                if (quads.count > before && probe != null) {
                    probe.line(fullscreen, layer, i);
                }
            }
        }
        if (probe != null) {
            probe.drawn(fullscreen, true, quads.xyz, quads.colors, quads.count);
        }
        if (quads.count > 0) {
            g.enableScissor(v.x(), v.y(), v.x() + v.width(), v.y() + v.height());
            MapCanvas.of(g).solidsKept(quads.xyz, quads.colors, quads.count);
            g.disableScissor();
        }
        quads.settle();
    }

    /**
     * One polyline: a darker rim pass {@link #RIM} pixels wider on each side, then the
     * core pass over it. Lines wholly outside the view are skipped.
     *
     * <p>Returns {@code false} when the recording's budget is reached: the caller drops
     * the whole line.
     */
    private boolean line(Quads q, MapViewport.View v, MapLine line) {
        int n = line.pointCount();
        if (sx.length < n) {
            sx = new double[Math.min(1024, Math.max(n, sx.length * 2))];
            sy = new double[sx.length];
        }
        // Project every point once, tracking the extents for the view cull.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double u = Projection.u(line.x(i), line.z(i));
            double vv = Projection.v(line.x(i), line.y(i), line.z(i));
            double x = screenX(u, vv);
            double y = screenY(u, vv);
            sx[i] = x;
            sy[i] = y;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // The cull margin is half the stroke, the rim and 1 extra pixel.
        double grow = line.width() / 2.0 + RIM + 1;
        if (maxX + grow < v.x() || minX - grow > v.x() + v.width()
                || maxY + grow < v.y() || minY - grow > v.y() + v.height()) {
            // A culled line counts as success, not as over-budget, and records nothing, so no
            // probe entry follows.
            return true;
        }
        int rgb = line.rgb();
        // The rim is recorded before the core, so the core's quads follow it in the buffer. If the
        // rim runs out of room, the core isn't tried.
        return stroke(q, v, n, line.width() + RIM * 2, rim(rgb))
                && stroke(q, v, n, line.width(), 0xFF000000 | rgb);
    }

    /** The rim's color: the core color's channels at 30%, fully opaque. */
    private static int rim(int argb) {
        // Each channel is scaled to 30% with integer division; the input alpha is dropped.
        // 0xFF8040 becomes 0xFF4C2613.
        int r = (argb >> 16 & 0xFF) * 3 / 10;
        int g = (argb >> 8 & 0xFF) * 3 / 10;
        int b = (argb & 0xFF) * 3 / 10;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * One pass of one line's stroke: a quad per segment and an octagon cap per vertex,
     * clipped to the view.
     */
    private boolean stroke(Quads q, MapViewport.View v, int n, float widthPx, int argb) {
        double half = widthPx / 2;
        // The panel rect grows by half the stroke plus the rim.
        double pad = half + RIM;
        double left = v.x() - pad;
        double top = v.y() - pad;
        double right = v.x() + v.width() + pad;
        double bottom = v.y() + v.height() + pad;
        Circle circle = this.circle;
        double[] sx = AddonOverlay.sx;
        double[] sy = AddonOverlay.sy;
        float[] p = POLYGON;
        for (int i = 0; i + 1 < n; i++) {
            double ax = sx[i];
            double ay = sy[i];
            double dx = sx[i + 1] - ax;
            double dy = sy[i + 1] - ay;
            double length = Math.sqrt(dx * dx + dy * dy);
            // Coincident points: a zero-length segment has no normal to turn.
            if (length < 1e-4) {
                continue;
            }
            // Liang-Barsky against the grown panel rect.
            t0 = 0;
            t1 = 1;
            if (!clip(-dx, ax - left) || !clip(dx, right - ax)
                    || !clip(-dy, ay - top) || !clip(dy, bottom - ay)) {
                continue;
            }
            // The segment is cut to the part inside the grown rect; later tests and the quad use
            // the cut ends.
            double x0 = ax + dx * t0;
            double y0 = ay + dy * t0;
            double x1 = ax + dx * t1;
            double y1 = ay + dy * t1;
            // A piece farther from the circle's center than its radius plus half the
            // stroke can't reach into the round view.
            if (circle != null && distance(circle.cx, circle.cy, x0, y0, x1, y1) > circle.r + half) {
                continue;
            }
            // The unit normal is scaled to half the width. A segment from (0,0) to (10,0) with
            // half 2 spans y from -2 to 2.
            double nx = -dy / length * half;
            double ny = dx / length * half;
            p[0] = (float) (x0 + nx); p[1] = (float) (y0 + ny);
            p[2] = (float) (x1 + nx); p[3] = (float) (y1 + ny);
            p[4] = (float) (x1 - nx); p[5] = (float) (y1 - ny);
            p[6] = (float) (x0 - nx); p[7] = (float) (y0 - ny);
            if (!convex(q, 4, argb)) {
                return false;
            }
        }
        for (int i = 0; i < n; i++) {
            double x = sx[i];
            double y = sy[i];
            if (x < left || x > right || y < top || y > bottom) {
                continue;
            }
            // A cap fully beyond the circle's reach changes nothing visible.
            if (circle != null && Math.hypot(x - circle.cx, y - circle.cy) > circle.r + half) {
                continue;
            }
            for (int c = 0; c < 8; c++) {
                // Corners lie at radius half, so the flat sides sit at about 0.92 of half from the
                // vertex.
                p[c * 2] = (float) (x + OCTAGON[c * 2] * half);
                p[c * 2 + 1] = (float) (y + OCTAGON[c * 2 + 1] * half);
            }
            if (!convex(q, 8, argb)) {
                return false;
            }
        }
        return true;
    }

    // The clip's running parameter range for the current segment.
    private double t0;
    private double t1;

    /** One halfplane of Liang-Barsky for the current segment: {@code false} when nothing
     *  of the segment remains inside this panel edge. */
    private boolean clip(double d, double room) {
        // A segment parallel to this edge lies either wholly inside or wholly outside it.
        if (d == 0) {
            return room >= 0;
        }
        double t = room / d;
        // Entering edges raise t0 and leaving edges lower t1. A range that empties means nothing
        // of the segment remains inside.
        if (d < 0) {
            if (t > t1) {
                return false;
            }
            t0 = Math.max(t0, t);
        } else {
            if (t < t0) {
                return false;
            }
            t1 = Math.min(t1, t);
        }
        return true;
    }

    /** Distance from point (x, y) to the segment a-b. */
    private static double distance(double x, double y, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        // The projection is clamped to the segment's ends. A zero-length segment is measured from
        // point a.
        double t = dx * dx + dy * dy == 0 ? 0 : Math.max(0, Math.min(1,
                ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy)));
        return Math.hypot(x - (ax + dx * t), y - (ay + dy * t));
    }

    /**
     * Emits {@link #POLYGON}'s {@code n} corners as a fan of quads, first cut to the
     * view's circle when any corner lies outside it. Returns {@code false} when the
     * recording has no room left.
     */
    private boolean convex(Quads q, int n, int argb) {
        float[] p = POLYGON;
        float[] corners = p;
        int count = n;
        Circle circle = this.circle;
        if (circle != null) {
            boolean inside = true;
            for (int i = 0; i < n && inside; i++) {
                inside = circle.contains(p[i * 2], p[i * 2 + 1]);
            }
            if (!inside) {
                // The cut corner count can fall below 3, in which case nothing is drawn.
                count = circle.cutConvex(p, n);
                // Fewer than three corners left: nothing to draw.
                if (count < 3) {
                    return true;
                }
                corners = Circle.cutCorners();
            }
        }
        // A fan over count corners has count - 2 triangles, and each quad carries two of them, so
        // it needs (count - 1) / 2 quads. An octagon takes 3 quads and a segment's four corners
        // take 1.
        if (!q.room((count - 1) / 2)) {
            return false;
        }
        for (int i = 1; i + 1 < count; i += 2) {
            int idx = q.count++;
            int at = idx * 12;
            // With an odd number of triangles, the last quad repeats the final corner and folds
            // into a triangle. With 5 corners, the second quad is 0, 3, 4, 4.
            int last = Math.min(i + 2, count - 1);
            corner(q.xyz, at, corners, 0);
            corner(q.xyz, at + 3, corners, i);
            corner(q.xyz, at + 6, corners, i + 1);
            corner(q.xyz, at + 9, corners, last);
            q.colors[idx] = argb;
        }
        return true;
    }

    /** One of a polygon's corners onto the recording at the overlay's depth. */
    private void corner(float[] xyz, int at, float[] p, int i) {
        xyz[at] = p[i * 2];
        xyz[at + 1] = p[i * 2 + 1];
        xyz[at + 2] = z;
    }
}
