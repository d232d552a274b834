package dev.selvevel.render;

import dev.selvevel.Projection;
import dev.selvevel.Settings;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * The arrow that marks the player on the map, drawn ahead of time for a
 * set of headings on a worker thread.
 */
public final class Markers {
    /** Headings drawn ahead of time, one every five degrees. */
    private static final int HEADINGS = 72;
    /** How many finished arrows may be uploaded in one frame. */
    private static final int UPLOADS_PER_FRAME = 4;
    /** Draws the arrows off the render thread, one at a time. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "Selvevel arrow");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<Long, MapTexture> ARROWS = new HashMap<>();
    private static final Map<Long, CompletableFuture<int[]>> DRAWING = new HashMap<>();
    /**
     * The styles arrows were drawn in, least recently used first, so that
     * the arrows of old ones can be let go.
     */
    private static final LinkedHashMap<Long, Boolean> STYLES = new LinkedHashMap<>(8, 0.75f, true);
    /// How many styles keep their arrows.
    private static final int STYLES_KEPT = 4;

    private Markers() {}

    /**
     * The yaw as it shows on the map, turned with the way the map faces.
     */
    public static float onMap(float yawDegrees) {
        return yawDegrees - 90 * Projection.facing().turns;
    }

    /**
     * Draws the player's arrow at x, y, with `size` setting how big it is
     * drawn; a flat arrow stands in until the drawn one is ready.
     */
    public static void player(GuiGraphicsExtractor graphics, float x, float y, float yawDegrees, float size) {
        // The nearest of the headings drawn ahead of time.
        int heading = Math.floorMod(Math.round(yawDegrees / (360f / HEADINGS)), HEADINGS);

        var settings = Settings.get();
        int accent = settings.arrowRgb();
        var texture = arrow(heading, size, accent, settings.arrowColor);
        if (texture == null) {
            flat(graphics, x, y, yawDegrees, size, accent);
            return;
        }
        // Always a 36-unit square. size changes only the drawn arrow through its style.
        float half = 18f;
        MapCanvas.of(graphics).rect(texture, Sampling.CLAMP_LINEAR,
                x - half, y - half, x + half, y + half,
                0, 0, 1, 1, 0xFFFFFFFF);
    }

    /// The arrow for a heading, or null while it is still being drawn. A
    /// style seen for the first time has every heading queued, starting
    /// with this one.
    private static @Nullable MapTexture arrow(int heading, float size, int accent, int colour) {
        double sin = Projection.sin();
        double cos = Projection.cos();
        // Colour, size to a quarter of a pixel, and the projection's sine
        // and cosine.
        long style = ((long) (colour & 7) << 12 | (Math.round(size * 4) & 0xFFF)) << 40
                | (Math.round(sin * 10000) << 20) | Math.round(cos * 10000);
        // put() also marks a known style as recently used. forgetOldest runs after adding, so the
        // new style is one of the four kept.
        if (STYLES.put(style, true) == null) {
            forgetOldest();
            for (int h = 0; h < HEADINGS; h++) {
                // Queued starting from the heading needed now. The worker has one thread and runs
                // them in order, so that one finishes first.
                int heaven = (heading + h) % HEADINGS;
                double yaw = heaven * 360.0 / HEADINGS;
                DRAWING.put(style * HEADINGS + heaven, CompletableFuture.supplyAsync(
                        () -> {
                            // Size, projection and accent are taken when the style is first seen.
                            var image = ArrowArt.voxel(yaw, size, sin, cos, accent);
                            return image.abgr(image.width);
                        }, WORKER));
            }
        }
        long wanted = style * HEADINGS + heading;
        // The needed heading is uploaded outside the per-frame budget.
        upload(wanted);

        // The other headings are uploaded a few at a time as they finish.
        int budget = UPLOADS_PER_FRAME;
        var pending = DRAWING.entrySet().iterator();
        while (pending.hasNext() && budget > 0) {
            var entry = pending.next();
            if (entry.getValue().isDone()) {
                // join() does not wait here, since the future is done.
                ARROWS.put(entry.getKey(), texture(entry.getValue().join()));
                pending.remove();
                budget--;
            }
        }

        return ARROWS.get(style * HEADINGS + heading);
    }

    private static void forgetOldest() {
        var styles = STYLES.keySet().iterator();
        while (STYLES.size() > STYLES_KEPT && styles.hasNext()) {
            long gone = styles.next();
            styles.remove();
            // The dropped futures are not cancelled. Their results are just never picked up.
            DRAWING.keySet().removeIf(key -> key / HEADINGS == gone);
            var rendered = ARROWS.entrySet().iterator();
            while (rendered.hasNext()) {
                var entry = rendered.next();
                if (entry.getKey() / HEADINGS == gone) {
                    entry.getValue().close();
                    rendered.remove();
                }
            }
        }
    }

    private static void upload(long key) {
        var drawing = DRAWING.get(key);
        if (drawing != null && drawing.isDone()) {
            ARROWS.put(key, texture(drawing.join()));
            DRAWING.remove(key);
        }
    }

    /// Uploads one drawn arrow.
    private static MapTexture texture(int[] argb) {
        // Drawn arrows are expected to be 144 texels a side.
        int edge = 144;
        var texture = MapTexture.create("selvevel arrow", edge, 1);
        texture.write(0, 0, 0, edge, argb);
        return texture;
    }

    /// A flat arrow, for while the drawn one is not ready.
    private static void flat(GuiGraphicsExtractor graphics, float x, float y, float yawDegrees, float size, int accent) {
        double yaw = Math.toRadians(yawDegrees);
        double dx = -Math.sin(yaw);
        // The screen-down part is squashed by the projection's sine, so a yaw of 0 points straight
        // down.
        double dy = Math.cos(yaw) * Projection.sin();
        double length = Math.sqrt(dx * dx + dy * dy);
        dx /= length;
        dy /= length;
        // Dark outline, white body, then an accent core at 0.55 of the size.
        quad(graphics, x, y, dx, dy, size + 1.6f, 0xE0101418);
        quad(graphics, x, y, dx, dy, size, 0xFFFFFFFF);
        quad(graphics, x, y, dx, dy, size * 0.55f, 0xFF000000 | accent);
    }

    private static void quad(GuiGraphicsExtractor graphics, float x, float y, double dx, double dy, float size, int colour) {
        double px = -dy;
        double py = dx;
        float tipX = (float) (x + dx * size);
        float tipY = (float) (y + dy * size);
        // The tip is size ahead, the wings 0.75 back and 0.7 to each side, and the notch 0.35
        // back. Corners go tip, right, notch, left.
        float leftX = (float) (x - dx * size * 0.75 + px * size * 0.7);
        float leftY = (float) (y - dy * size * 0.75 + py * size * 0.7);
        float rightX = (float) (x - dx * size * 0.75 - px * size * 0.7);
        float rightY = (float) (y - dy * size * 0.75 - py * size * 0.7);
        float notchX = (float) (x - dx * size * 0.35);
        float notchY = (float) (y - dy * size * 0.35);
        MapCanvas.of(graphics).solid(new float[] {tipX, tipY, rightX, rightY, notchX, notchY, leftX, leftY}, colour);
    }
}
