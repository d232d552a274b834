package dev.selvevel.craft;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.MapSession;
import dev.selvevel.MapStyle;
import dev.selvevel.Projection;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.CraftBaker;
import dev.selvevel.bake.CraftBlocks;
import dev.selvevel.bake.CraftShadow;
import dev.selvevel.bake.Mipmaps;
import dev.selvevel.bake.SurfaceArea;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.render.Circle;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.NightLook;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * Draws moving crafts on the map together with their shadows. A craft's picture is baked in the
 * background and cut where other crafts, the ground or its own shade cover it.
 */
final class CraftPainter {

    /** How far behind another craft's pixel a pixel has to lie before it is hidden. */
    private static final float HIDES = 0.25f;

    /** How far behind the ground a craft's pixel has to lie before it is hidden. */
    private static final float GROUND_HIDES = 0.3f;

    /** How far a pose may drift from the baked one before the picture is baked again. */
    private static final double REBAKE_MISS = 0.125;

    /** How far a craft may climb from its baked height before the picture is baked again. */
    private static final double REBAKE_CLIMB = 4;

    /** How far a craft may move before its shadow is cast again. */
    private static final double SHADOW_STEP = 0.125;

    /** The shortest wait between two shadow or sun jobs for one craft. */
    private static final long SHADOW_GAP = 50_000_000L;

    /** The background thread that bakes craft pictures, shadows and sun masks. */
    static final ExecutorService BAKER = Executors.newSingleThreadExecutor(task -> {
        // One thread runs every job in turn. As a daemon it doesn't keep the process alive, and it
        // runs below normal priority.
        Thread thread = new Thread(task, "selvevel-craft-baker");
        thread.setDaemon(true);
        thread.setPriority(2);
        return thread;
    });

    /** How much idle time is left between jobs for each unit of time a job took. */
    private static final long IDLE_PER_WORK = 4;

    /** How long a shadow area is kept before it is worked out again. */
    private static final long AREA_KEPT = 1_000_000_000L;

    /** How far a craft may move before its shadow area is worked out again. */
    private static final double AREA_MOVE = 1.0;

    /** How long into a frame new textures may still be uploaded. */
    private static final long UPLOAD_NANOS = 1_500_000L;

    /** How long an old cut is kept once the frame's upload time is spent. */
    private static final long CUT_KEPT = 250_000_000L;

    private final MapLevel map;

    /** New textures are only uploaded before this time in the frame. */
    private long uploadsUntil;

    CraftPainter(MapLevel map) {
        this.map = map;
    }

    /** What one craft puts on the map: its picture and where it stands in map pixels. */
    private record Drawn(Craft craft, CraftBaker.Image image, int pu0, int pv0, double depth,
            double[] place) {

        int pu1() {
            return pu0 + image.width();
        }

        int pv1() {
            return pv0 + image.height();
        }

        long area() {
            return (long) image.width() * image.height();
        }

        boolean overlaps(Drawn other) {
            return pu0 < other.pu1() && other.pu0 < pu1() && pv0 < other.pv1()
                    && other.pv0 < pv1();
        }

    }

    /** A craft's shadow and where its top left corner lies on the map. */
    private record Shade(Craft craft, double u0, double v0) {
    }

    /**
     * @param opacity how opaque the crafts are drawn, from 0 to 1
     */
    void draw(GuiGraphicsExtractor graphics, MapViewport.View view, Collection<Craft> crafts,
            float partialTick, float opacity) {
        BlockLooks looks = BlockLooks.get();
        if (looks == null || crafts.isEmpty()) {
            return; // nothing to draw yet
        }
        // Finished pictures and shadows may be uploaded for 1.5 ms from the start of draw.
        uploadsUntil = System.nanoTime() + UPLOAD_NANOS;
        MapStyle style = MapStyle.get();
        double sin = Projection.sin();
        double cos = Projection.cos();
        int ppu = 4;
        boolean surface = view.layer() == Integer.MIN_VALUE;
        // && binds tighter than ||. Crafts are drawn on a surface view without a roof, or on any
        // view when fog of war is off; otherwise nothing is drawn.
        if (surface && map.roof() == Integer.MIN_VALUE || !map.fogOfWar()) {
            List<Drawn> drawn = new ArrayList<>();
            List<Shade> shades = new ArrayList<>();
            for (Craft craft : crafts) {
                Body.Blocks blocks = craft.blocks;
                if (blocks == null || !craft.posed) {
                    continue; // no blocks or no pose yet
                }
                double[] pose = craft.framePose;
                // The body's interpolated pose is used when it gives one; otherwise the last
                // stored pose is copied in. A pose is 12 numbers: the position, then three axes of
                // three.
                if (!(craft.body != null && craft.body.pose(blocks.min(), partialTick, pose))) {
                    System.arraycopy(craft.pose, 0, pose, 0, 12);
                }
                // This turns the frame pose in place; craft.pose itself is not turned here.
                turn(pose, Projection.facing());
                CraftBlocks b = blocks.blocks();
                double[] box = b.box(pose);
                // box holds the minimum x, y and z, then the maximum. Underground, a craft is kept
                // when it spans from the layer down to 48 blocks below it.
                if (!surface && !(box[1] <= view.layer() && box[4] >= view.layer() - 48)) {
                    continue; // not on the shown layer
                }
                Craft.Inputs inputs = new Craft.Inputs(b, style, looks, TileBaker.fast());
                if (surface) {
                    Shade shade = shadow(craft, inputs, pose, view);
                    if (shade != null) {
                        shades.add(shade);
                    }
                }
                // In map units u is x and v is z·sin − y·cos. So the rectangle's top uses the
                // highest y, and its bottom uses the lowest.
                if (!inView(view, box[0], box[2] * sin - box[4] * cos, box[3],
                        box[5] * sin - box[1] * cos)) {
                    continue; // off the view
                }
                double[] c = craft.center(pose);
                double cu = c[0];
                double cv = Projection.v(c[1], c[2]);
                bake(craft, inputs, pose);
                CraftBaker.Image image = craft.image;
                if (image == null || craft.texture == null) {
                    continue; // the first picture isn't baked yet
                }
                // There are four map pixels per block. With cu 10.3 and offsetU −2.1, the corner
                // lands at round(8.2·4) = 33.
                int pu0 = (int) Math.round((cu + image.offsetU()) * ppu);
                int pv0 = (int) Math.round((cv + image.offsetV()) * ppu);
                // place maps picture pixel (x, y) to u = place[0] + place[2]·x + place[3]·y and v
                // = place[1] + place[4]·x + place[5]·y. Here that is a quarter block per pixel
                // with no turn.
                double[] place = {pu0 / (double) ppu, pv0 / (double) ppu, 1 / (double) ppu,
                        0, 0, 1 / (double) ppu};
                // Larger depth lies farther from the viewer.
                drawn.add(new Drawn(craft, image, pu0, pv0, -(sin * c[1] + cos * c[2]), place));
            }
            if (!drawn.isEmpty() || !shades.isEmpty()) {
                paint(graphics, view, drawn, shades, surface, opacity);
            }
            return;
        }
    }

    /** Turns the pose's position and axes with the map's facing. */
    static void turn(double[] pose, Facing facing) {
        // The pose holds four triples: the position, then three axes. Only x and z turn.
        for (int i = 0; i < 12; i += 3) {
            double x = pose[i];
            double z = pose[i + 2];
            pose[i] = facing.x(x, z);
            pose[i + 2] = facing.z(x, z);
        }
    }

    /**
     * Whether anything of the rectangle lies inside the view.
     */
    private static boolean inView(MapViewport.View view, double u0, double v0, double u1,
            double v1) {
        return u1 > view.minU() && u0 < view.minU() + view.width() / view.zoom()
                && v1 > view.minV() && v0 < view.minV() + view.height() / view.zoom();
    }

    /**
     * Draws the shadows first, then one quad per craft, each cut where it is covered.
     */
    private void paint(GuiGraphicsExtractor graphics, MapViewport.View view, List<Drawn> drawn,
            List<Shade> shades, boolean surface, float opacity) {
        int layer = view.layer();
        graphics.enableScissor(view.x(), view.y(), view.x() + view.width(),
                view.y() + view.height());
        MapCanvas canvas = MapCanvas.of(graphics);
        Circle circle = view.round() ? Circle.in(view) : null;
        // Opacity is clamped to 0..1 first, so 0.5 gives alpha 128.
        int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f);
        MapSession session = MapSession.get();
        float night = session == null ? 0f : NightLook.forView(session.map(), layer);
        int tint = NightLook.dim(night, alpha);
        Sampling sampling = MapViewport.sampling(view);
        for (Shade s : shades) {
            CraftShadow.Image shadow = s.craft().shadow;
            double[] place = {s.u0(), s.v0(), 0.25, 0, 0, 0.25};
            quad(canvas, circle, view, s.craft().shadowTexture, sampling, place, shadow.width(),
                    shadow.height(), shadow.edge(), tint);
        }
        // Larger pictures first, then the farther ones.
        drawn.sort((a, b) -> a.area() != b.area() ? Long.compare(b.area(), a.area())
                : Double.compare(b.depth(), a.depth()));
        for (int i = 0; i < drawn.size(); i++) {
            Drawn d = drawn.get(i);
            // Only pictures drawn earlier can cover this one.
            List<Drawn> under = new ArrayList<>();
            for (int j = 0; j < i; j++) {
                if (drawn.get(j).overlaps(d)) {
                    under.add(drawn.get(j));
                }
            }
            // Below the surface the ground is always checked. On the surface it is checked only
            // when a loaded chunk may reach the craft.
            boolean ground = !surface || mayBeCovered(d.craft());
            SunMask sun = surface ? sunMask(d) : null;
            // The baked texture is drawn as it is when nothing can cover or shade it.
            MapTexture texture = under.isEmpty() && !ground && sun == null ? d.craft().texture
                    : cut(d, under, ground, sun, layer);
            quad(canvas, circle, view, texture, sampling, d.place(), d.image().width(),
                    d.image().height(), d.image().edge(), tint);
        }
        graphics.disableScissor();
    }

    private static void quad(MapCanvas canvas, @Nullable Circle circle, MapViewport.View view,
            MapTexture texture, Sampling sampling, double[] place, int width, int height,
            int edge, int tint) {
        float[] corners = new float[8];
        float[] uvs = new float[8];
        // The corners go round the picture: top left, bottom left, bottom right, then top right.
        int[][] at = {{0, 0}, {0, height}, {width, height}, {width, 0}};
        for (int i = 0; i < 4; i++) {
            corners[i * 2] = (float) view.screenX(
                    place[0] + place[2] * at[i][0] + place[3] * at[i][1]);
            corners[i * 2 + 1] = (float) view.screenY(
                    place[1] + place[4] * at[i][0] + place[5] * at[i][1]);
            // The picture sits in the top left of an edge × edge texture: width 20 on edge 32
            // gives u up to 0.625.
            uvs[i * 2] = at[i][0] / (float) edge;
            uvs[i * 2 + 1] = at[i][1] / (float) edge;
        }
        if (circle == null) {
            canvas.quad(texture, sampling, corners, uvs, tint);
            return;
        }
        float[] inside = circle.clip(corners, 4);
        if (inside == null) {
            return;
        }
        // The clipped corners get their texture coordinates from where they lie in the quad.
        float ax = corners[6] - corners[0];
        float ay = corners[7] - corners[1];
        float bx = corners[2] - corners[0];
        float by = corners[3] - corners[1];
        float det = ax * by - ay * bx;
        // A zero determinant means the quad has no area.
        if (det == 0) {
            return;
        }
        float[] clippedUvs = new float[inside.length];
        for (int i = 0; i < inside.length; i += 2) {
            float dx = inside[i] - corners[0];
            float dy = inside[i + 1] - corners[1];
            clippedUvs[i] = (dx * by - dy * bx) / det * width / edge;
            clippedUvs[i + 1] = (ax * dy - ay * dx) / det * height / edge;
        }
        canvas.quad(texture, sampling, inside, clippedUvs, tint);
    }

    /**
     * The texture of one craft with the pixels hidden that other crafts or the ground cover, and
     * its own shade applied. The result is kept on the craft until its key changes.
     */
    private MapTexture cut(Drawn d, List<Drawn> under, boolean ground,
            @Nullable SunMask sun, int layer) {
        List<Object> key = new ArrayList<>();
        key.add(d.image());
        key.add(sun);
        for (Drawn u : under) {
            key.add(u.image());
            key.add(d.pu0() - u.pu0());
            key.add(d.pv0() - u.pv0());
            // Depth differences are kept in sixteenths, so a change below about 1/32 of a block
            // doesn't cut again.
            key.add(Math.round((u.depth() - d.depth()) * 16));
        }
        SurfaceArea surfaces = null;
        if (ground) {
            surfaces = map.surfaces(layer, d.pu0(), d.pv0(), d.pu1(), d.pv1());
            key.add(layer);
            key.add(d.pu0());
            key.add(d.pv0());
            key.add(Math.round(d.depth() * 16));
            // Arrays.asList compares the tiles element by element. A bare array in the key would
            // only equal itself.
            key.add(Arrays.asList(surfaces.tiles()));
        }
        Craft craft = d.craft();
        if (key.equals(craft.cutFor)) {
            // A null cut means nothing was hidden, so the baked texture is used.
            return craft.cut == null ? craft.texture : craft.cut;
        }
        // Once the frame's upload time is spent, a recent cut of the same picture is kept.
        long now = System.nanoTime();
        // key.get(0) is always the picture. Late in the frame, a cut of the same picture up to 250
        // ms old is kept rather than uploading a new texture. Because cutFor stays old, the next
        // frame tries again.
        if (now >= uploadsUntil && now - craft.cutAt < CUT_KEPT && craft.cutFor instanceof List<?> old
                && old.get(0) == d.image()) {
            return craft.cut == null ? craft.texture : craft.cut;
        }
        craft.cutAt = now;
        craft.cutFor = key;
        CraftBaker.Image image = d.image();
        int edge = image.edge();
        int width = image.width();
        // The cut works on a copy, so the baked picture stays as it is.
        int[] pixels = image.mips()[0].clone();
        int hidden = 0;
        if (sun != null) {
            // Shaded pixels take the colour of the picture without sunlight.
            for (int i = sun.shaded().nextSetBit(0); i >= 0; i = sun.shaded().nextSetBit(i + 1)) {
                // The mask and the sunless colours are packed at the picture's width, but the
                // pixels are packed at the texture edge. With width 20 and edge 32, bit 45 is row
                // 2, column 5, which is pixel 2·32 + 5 = 69.
                int at = i / width * edge + i % width;
                if (pixels[at] != 0) {
                    // This keeps the alpha byte and takes only red, green and blue from the
                    // sunless colour. A pixel of 0 is empty and stays so.
                    pixels[at] = pixels[at] & ~0xFFFFFF | image.sunless()[i] & 0xFFFFFF;
                    hidden++;
                }
            }
        }
        if (layer != Integer.MIN_VALUE) {
            hidden += underground(d, pixels, layer);
        }
        for (Drawn u : under) {
            CraftBaker.Image other = u.image();
            int dx = d.pu0() - u.pu0();
            int dy = d.pv0() - u.pv0();
            float shift = (float) (u.depth() - d.depth());
            // The loops only cover the rows and columns both pictures share. dx and dy are this
            // picture's offset from the other's corner.
            for (int y = Math.max(0, -dy); y < Math.min(image.height(), other.height() - dy);
                    y++) {
                for (int x = Math.max(0, -dx); x < Math.min(width, other.width() - dx); x++) {
                    int i = y * edge + x;
                    float there = other.depth()[(y + dy) * other.width() + x + dx];
                    if (pixels[i] == 0 || Float.isNaN(there)) {
                        continue; // no face there, nothing to hide behind
                    }
                    float here = image.depth()[y * width + x];
                    // Depths grow away from the viewer, and shift puts the other picture's depths
                    // on this one's scale. A pixel is hidden when the other face is nearer by more
                    // than HIDES. A pixel with colour but no depth is hidden wherever the other
                    // picture has a face.
                    if (Float.isNaN(here) || there + shift < here - HIDES) {
                        pixels[i] = 0;
                        hidden++;
                    }
                }
            }
        }
        if (surfaces != null) {
            hidden += hideBehindGround(d, pixels, surfaces);
        }
        if (hidden == 0) {
            if (craft.cut != null) {
                craft.cut.close();
                craft.cut = null;
            }
            return craft.texture;
        }
        craft.cut = Craft.put(craft.cut, craft.cutEdge == edge, "selvevel craft cut " + craft.id,
                edge, Mipmaps.build(pixels, edge));
        craft.cutEdge = edge;
        return craft.cut;
    }

    /**
     * On an underground layer, hides the pixels above the layer and draws the rest without
     * sunlight.
     */
    private static int underground(Drawn d, int[] pixels, int layer) {
        CraftBaker.Image image = d.image();
        double sin = Projection.sin();
        double cos = Projection.cos();
        int changed = 0;
        for (int y = 0; y < image.height(); y++) {
            double v = (d.pv0() + y + 0.5) / 4.0;
            for (int x = 0; x < image.width(); x++) {
                int i = y * image.edge() + x;
                int at = y * image.width() + x;
                float depth = image.depth()[at];
                if (pixels[i] == 0 || Float.isNaN(depth)) {
                    continue;
                }
                // This undoes the projection. With v = z·sin − y·cos and depth = −(y·sin + z·cos),
                // −v·cos − depth·sin gives back y because sin² + cos² = 1. Every face pixel is
                // counted, whether it is hidden or darkened.
                double worldY = -v * cos - (d.depth() + depth) * sin;
                pixels[i] = worldY > layer ? 0 : pixels[i] & ~0xFFFFFF | image.sunless()[at] & 0xFFFFFF;
                changed++;
            }
        }
        return changed;
    }

    /** Which pixels of a craft's picture lie in shade. */
    record SunMask(int width, int height, BitSet shaded) {
    }

    /**
     * The pixels of a craft's face that the world keeps from the sun, worked out in the
     * background with the tile baker's sun checks.
     */
    private @Nullable SunMask sunMask(Drawn d) {
        Craft craft = d.craft();
        if (craft.sunPending != null && craft.sunPending.isDone()) {
            craft.sunMask = craft.sunPending.getNow(null);
            craft.sunPending = null;
        }
        CraftBaker.Image image = d.image();
        // The key also holds the chunks around the craft, so changed ground asks again.
        List<Object> key = new ArrayList<>(
                List.of(image, d.pu0(), d.pv0(), Math.round(d.depth() * 16)));
        int[] box = craft.box(craft.framePose);
        for (int cx = (box[0] - TileBaker.SHADOW_REACH_X) >> 4;
                cx <= (box[3] + TileBaker.SHADOW_REACH_X) >> 4; cx++) {
            for (int cz = (box[2] - TileBaker.SHADOW_REACH_Z) >> 4;
                    cz <= (box[5] + TileBaker.SHADOW_REACH_Z) >> 4; cz++) {
                // Identity hashes make a replaced chunk snapshot change the key, whatever its
                // contents. >> 4 floors to the chunk index, also for negative coordinates: −1
                // gives chunk −1.
                key.add(System.identityHashCode(map.chunk(cx, cz)));
            }
        }
        long nanos = System.nanoTime();
        BlockLooks looks = BlockLooks.get();
        // Only one job runs per craft at a time. Jobs are at least 50 ms apart, and at least four
        // times the last job's cost: a job that took 30 ms waits 120 ms.
        if (craft.sunPending == null && looks != null && !key.equals(craft.sunFor)
                && nanos - craft.sunAt >= Math.max(SHADOW_GAP,
                        craft.sunCost * IDLE_PER_WORK)) {
            // The key is stored before the job runs, so the same key isn't asked for again while
            // the job is pending. A failed job gives null and is not retried until the key
            // changes.
            craft.sunFor = key;
            craft.sunAt = nanos;
            int pu0 = d.pu0();
            int pv0 = d.pv0();
            double depth0 = d.depth();
            craft.sunPending = later(() -> {
                long start = System.nanoTime();
                TileBaker baker = TileBaker.forSunChecks(map, looks, pu0, pv0,
                        pu0 + image.width(), pv0 + image.height());
                int ppu = 4;
                double sin = Projection.sin();
                double cos = Projection.cos();
                BitSet shaded = new BitSet();
                for (int y = 0; y < image.height(); y++) {
                    double v = (pv0 + y + 0.5) / ppu;
                    for (int x = 0; x < image.width(); x++) {
                        int i = y * image.width() + x;
                        float depth = image.depth()[i];
                        if (Float.isNaN(depth)) {
                            continue;
                        }
                        double world = depth0 + depth;
                        // This uses the same inversion as on underground layers, taken at each
                        // pixel's middle. u is x, −v·cos − world·sin is y, and v·sin − world·cos
                        // is z.
                        if (baker.sunBlocked((pu0 + x + 0.5) / ppu, -v * cos - world * sin,
                                v * sin - world * cos)) {
                            shaded.set(i);
                        }
                    }
                }
                craft.sunCost = System.nanoTime() - start;
                // An empty mask becomes null, so a craft in full sun needs no cut for shade.
                return shaded.isEmpty() ? null
                        : new SunMask(image.width(), image.height(), shaded);
            }, "work out what shades a craft");
        }
        SunMask mask = craft.sunMask;
        // A mask made for a picture of another size doesn't fit this one.
        return mask == null || mask.width() != image.width() || mask.height() != image.height()
                ? null : mask;
    }

    /**
     * Whether any loaded chunk reaches up to the craft where it or the ground in front of it on
     * the map lies.
     */
    private boolean mayBeCovered(Craft craft) {
        int[] box = craft.box(craft.framePose);
        // Ground up to the top of the world can cover the craft from this far south.
        double run = Math.max(0, map.topY() - box[1]) * Projection.cos() / Projection.sin();
        for (int cx = box[0] >> 4; cx <= box[3] >> 4; cx++) {
            for (int cz = box[2] >> 4; cz <= (int) Math.floor(box[5] + run) >> 4; cz++) {
                ChunkSnapshot chunk = map.chunk(cx, cz);
                // Only a loaded chunk whose highest block reaches the craft's bottom can cover it.
                if (chunk != null && chunk.maxY >= box[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hides the craft's pixels where the ground stands in front of them.
     */
    private static int hideBehindGround(Drawn d, int[] pixels, SurfaceArea ground) {
        CraftBaker.Image image = d.image();
        int hidden = 0;
        for (int y = 0; y < image.height(); y++) {
            for (int x = 0; x < image.width(); x++) {
                int i = y * image.edge() + x;
                float depth = image.depth()[y * image.width() + x];
                float near = ground.near(d.pu0() + x, d.pv0() + y);
                if (pixels[i] != 0 && !Float.isNaN(depth) && !Float.isNaN(near)
                        && near < d.depth() + depth - GROUND_HIDES) {
                    pixels[i] = 0;
                    hidden++;
                }
            }
        }
        return hidden;
    }

    /**
     * Runs a job on the baker thread; a failure is logged and gives null.
     */
    private static <T> CompletableFuture<@Nullable T> later(Supplier<@Nullable T> job,
            String what) {
        // A failure gives null, so a pending job clears without replacing the last picture or
        // shadow.
        return CompletableFuture.supplyAsync(job, BAKER).exceptionally(e -> {
            Selvevel.LOGGER.warn("Couldn't {} for the map", what, e);
            return null;
        });
    }

    private void bake(Craft craft, Craft.Inputs inputs, double[] pose) {
        // Finished pictures are taken in only while the frame has upload time. Otherwise the job
        // stays pending and no new bake starts.
        if (craft.pending != null && craft.pending.isDone() && System.nanoTime() < uploadsUntil) {
            CraftBaker.Image image = craft.pending.getNow(null);
            craft.pending = null;
            if (image != null) {
                craft.texture = Craft.put(craft.texture, craft.image != null
                        && craft.image.edge() == image.edge(), "selvevel craft " + craft.id,
                        image.edge(), image.mips());
                craft.image = image;
            }
        }
        if (craft.pending != null) {
            return;
        }
        CraftBaker.Image image = craft.image;
        CraftBlocks b = inputs.blocks();
        double[] linear = Arrays.copyOfRange(pose, 3, 12);
        double y = pose[1];
        // A new picture is needed when the pitch changed, the craft climbed too far, or the pose
        // drifted too far from the one the picture was baked for.
        boolean turned = image != null
                ? image.pitchSin() != Projection.sin() || Math.abs(craft.imageY - y) > REBAKE_CLIMB
                        || stretched(image.linear(), linear, b)
                : craft.triedLinear != null && stretched(craft.triedLinear, linear, b);
        // With the same inputs, a turned craft still waits four times the last bake's cost.
        if (inputs.equals(craft.imageFrom)
                && (!turned || System.nanoTime() - craft.imageAt < craft.imageCost
                        * IDLE_PER_WORK)) {
            return;
        }
        craft.imageAt = System.nanoTime();
        craft.imageFrom = inputs;
        craft.imageY = y;
        craft.triedLinear = linear;
        craft.pending = later(() -> {
            long start = System.nanoTime();
            CraftBaker.Image baked = CraftBaker.bake(b, linear, y, inputs.looks(),
                    inputs.style(), inputs.fast());
            craft.imageCost = System.nanoTime() - start;
            return baked;
        }, "draw a craft");
    }

    private static boolean stretched(double[] from, double[] to, CraftBlocks b) {
        double[] w = new double[4];
        double missed = CraftBaker.warp(from, to, b.sizeX, b.sizeY, b.sizeZ, w);
        double radius = 0.5
                * Math.sqrt(b.sizeX * b.sizeX + b.sizeY * b.sizeY + b.sizeZ * b.sizeZ);
        // reach adds how far the 2 × 2 part of the warp moves a point at half the diagonal. For a
        // 4 × 3 × 12 craft the radius is 6.5, so w[0] of 1.01 alone adds 0.065.
        double reach = missed + radius * (Math.abs(w[0] - 1) + Math.abs(w[1])
                + Math.abs(w[2]) + Math.abs(w[3] - 1));
        return reach > REBAKE_MISS;
    }

    /**
     * Takes in a finished shadow, asks for a new one when the craft moved, and says where the
     * current one is drawn.
     */
    private @Nullable Shade shadow(Craft craft, Craft.Inputs inputs, double[] pose,
            MapViewport.View view) {
        if (craft.shadowPending != null && craft.shadowPending.isDone()
                && System.nanoTime() < uploadsUntil) {
            CraftShadow.Image made = craft.shadowPending.getNow(null);
            craft.shadowPending = null;
            if (made != null) {
                if (made.mips() != null) {
                    craft.shadowTexture = Craft.put(craft.shadowTexture,
                            craft.shadowTextureEdge == made.edge(),
                            "selvevel craft shadow " + craft.id, made.edge(), made.mips());
                    craft.shadowTextureEdge = made.edge();
                }
                craft.shadow = made;
            }
        }
        // 1) The area the shadow may fall on, worked out again after a while or a move.
        long nanos = System.nanoTime();
        double[] middle = Craft.center(pose, inputs.blocks());
        double[] was = craft.shadowAreaMiddle;
        // The area is worked out again after a second, or once the middle moves more than a block
        // summed over x, y and z.
        if (nanos - craft.shadowAreaAt > AREA_KEPT || was == null || Math.abs(was[0] - middle[0])
                + Math.abs(was[1] - middle[1]) + Math.abs(was[2] - middle[2]) > AREA_MOVE) {
            craft.shadowArea = shadowArea(inputs.blocks(), pose, inputs.style());
            craft.shadowAreaMiddle = middle;
            craft.shadowAreaAt = nanos;
        }
        int[] area = craft.shadowArea;
        int ppu = 4;
        // There is no shadow when there is no ground under the middle, the area is too large, or
        // it lies outside the view.
        if (area == null || !inView(view, area[0] / (double) ppu, area[1] / (double) ppu,
                area[2] / (double) ppu, area[3] / (double) ppu)) {
            return null;
        }
        // 2) The ground in that area.
        SurfaceArea ground = map.surfaces(Integer.MIN_VALUE, area[0], area[1], area[2], area[3]);
        // 3) A new shadow for a new pose or changed ground.
        CraftShadow.Image shadow = craft.shadow;
        CraftBlocks b = inputs.blocks();
        double[] linear = Arrays.copyOfRange(pose, 3, 12);
        boolean turned = shadow == null || !inputs.equals(craft.shadowFrom)
                || shadow.pitchSin() != Projection.sin() || shadow.silhouette() == null
                || CraftShadow.stale(shadow.silhouette(), linear, b);
        // moved also covers changed ground, or a move of more than SHADOW_STEP summed over x, y
        // and z.
        boolean moved = turned || !shadow.ground().same(ground)
                || Math.abs(shadow.pose()[0] - pose[0]) + Math.abs(shadow.pose()[1] - pose[1])
                        + Math.abs(shadow.pose()[2] - pose[2]) > SHADOW_STEP;
        if (moved && craft.shadowPending == null && nanos - craft.shadowAt >= Math.max(
                SHADOW_GAP, craft.shadowCost * IDLE_PER_WORK)) {
            craft.shadowAt = nanos;
            // Only a pure move keeps the old silhouette.
            CraftShadow.Silhouette kept = turned ? null : shadow.silhouette();
            // The pose is copied, the frame pose changes before the job runs.
            double[] at = pose.clone();
            craft.shadowFrom = inputs;
            craft.shadowPending = later(() -> {
                long start = System.nanoTime();
                // When only the place changed, the old silhouette still fits.
                CraftShadow.Silhouette silhouette = kept != null ? kept
                        : CraftShadow.silhouette(b, linear, inputs.looks(), inputs.style());
                CraftShadow.Image cast = CraftShadow.cast(silhouette, at, area[0], area[1],
                        area[2] - area[0], area[3] - area[1], ground);
                craft.shadowCost = System.nanoTime() - start;
                return cast;
            }, "make a craft's shadow");
        }
        // Until a new shadow is taken in, the last one is drawn, shifted as below.
        if (shadow == null || shadow.mips() == null || craft.shadowTexture == null) {
            return null;
        }
        // The last shadow is moved along with the craft since it was cast, a climb shifting it
        // along the sun.
        double[] now = craft.center(pose);
        double[] then = craft.center(shadow.pose());
        // A climb of 2 blocks under a 45° sun gives a run of 2 blocks. The shadow lies on the
        // ground, so only z moves v, scaled by sin.
        double run = (now[1] - then[1]) / Math.tan(Math.toRadians(inputs.style().sunElevation()));
        double dx = now[0] - then[0] - -0.878 * run;
        double dz = now[2] - then[2] - 0.479 * run;
        return new Shade(craft, shadow.pu0() / (double) ppu + dx,
                shadow.pv0() / (double) ppu + dz * Projection.sin());
    }

    /**
     * The map pixel rectangle the craft's shadow may fall on, from the ground under its middle
     * and the lowest ground found in its reach, or null when there is no ground under it or the
     * rectangle is too large.
     */
    private int @Nullable [] shadowArea(CraftBlocks blocks, double[] pose, MapStyle style) {
        double[] c = Craft.center(pose, blocks);
        int middle = surface((int) Math.floor(c[0]), (int) Math.floor(c[2]));
        if (middle == Integer.MIN_VALUE) {
            return null;
        }
        int[] reach = CraftShadow.reach(blocks, pose, middle, style);
        int lowest = middle;
        // Every second column in the reach is sampled for the lowest ground.
        for (int z = reach[1]; z <= reach[3]; z += 2) {
            for (int x = reach[0]; x <= reach[2]; x += 2) {
                int top = surface(x, z);
                if (top != Integer.MIN_VALUE) {
                    lowest = Math.min(lowest, top);
                }
            }
        }
        if (lowest < middle) {
            // Lower ground lets the shadow reach farther.
            reach = CraftShadow.reach(blocks, pose, lowest, style);
        }
        int ppu = 4;
        double sin = Projection.sin();
        double cos = Projection.cos();
        double top = blocks.box(pose)[4];
        // The area is in map pixels. u spans reach x to one past its end. v runs from the craft's
        // top at the near edge to the lowest ground at the far edge.
        int[] area = {reach[0] * ppu, (int) Math.floor((reach[1] * sin - top * cos) * ppu),
                (reach[2] + 1) * ppu, (int) Math.ceil(((reach[3] + 1) * sin - lowest * cos) * ppu)};
        int width = area[2] - area[0];
        int span = area[3] - area[1];
        // 2048 pixels is 512 blocks in either direction.
        return width > 2048 || span > 2048 ? null : area;
    }

    /** The surface height of a column in a loaded chunk, or {@code Integer.MIN_VALUE}. */
    private int surface(int x, int z) {
        ChunkSnapshot chunk = map.chunk(x >> 4, z >> 4);
        // Unloaded chunks give Integer.MIN_VALUE, which callers skip.
        return chunk == null ? Integer.MIN_VALUE : chunk.surface(x, z);
    }

}
