package dev.selvevel.render;

import dev.selvevel.Selvevel;
import dev.selvevel.MapStyle;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.bake.TileKey;
import dev.selvevel.render.gpu.FogLayer;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;

/**
 * Draw maps: the tiles in view and the fog of war over them.
 */
public final class MapViewport {

    /** Mask resolution in texels per side. */
    private static final int MASK = 256;
    /** Map units kept around the view when placing the mask. */
    private static final double MASK_MARGIN = 24;
    /**
     * At or above this zoom, lodFor returns only 0 or 1 instead of stepping through coarser
     * levels.
     */
    public static final double DETAILED_ZOOM = 0.5;

    /**
     * Created lazily in buildMask together with the detail texture, and released in close.
     */
    private @Nullable MapTexture maskTexture;
    /**
     * Per texel, the low byte holds coverage from 0 to 255. Green is set when the texel's whole
     * reach is known and red when the whole reach is unknown. The alpha byte is 255 minus
     * remembered coverage on the surface, and 255 otherwise.
     */
    private final int[] maskPixels = new int[MASK * MASK];
    /** Soft coverage in the red channel. */
    private @Nullable MapTexture detailTexture;
    /**
     * Each int carries the soft coverage byte in bits 16 to 23, with every other bit zero.
     */
    private final int[] detailPixels = new int[MASK * MASK];
    /**
     * Bytes are signed in Java, so readers mask them with 0xFF to get back 0 to 255.
     */
    private final byte[] softBytes = new byte[MASK * MASK];
    /**
     * Inputs of the last started build; null forces the next draw to rebuild, and is set after a
     * failed worker build and in close.
     */
    private @Nullable MaskInputs maskInputs;
    /**
     * Weak so the viewport does not keep a level alive; it is compared by identity to detect a
     * change of level.
     */
    private WeakReference<MapLevel> maskLevel = new WeakReference<>(null);

    /** Everything that shapes the mask; equal inputs reuse the last one. */
    private record MaskInputs(
            long coverageVersion, long memoryVersion, int layer, int lod, int memoryLod,
            double originU, double originV, double texel,
            boolean rounded, int scaleSteps, int fraction, boolean fast,
            int nearU, int nearV
    ) {
        /**
         * Leaves out coverageVersion, memoryVersion, lod, memoryLod, nearU and nearV, so a change
         * in only those counts as the same geometry and may be finished on the worker.
         */
        boolean sameGeometry(MaskInputs other) {
            return layer == other.layer && originU == other.originU && originV == other.originV
                    && texel == other.texel && rounded == other.rounded
                    && scaleSteps == other.scaleSteps && fraction == other.fraction
                    && fast == other.fast;
        }
    }

    /** One background thread that finishes masks for every viewport. */
    private static final ExecutorService MASK_WORKER =
            Executors.newSingleThreadExecutor(task -> {
                // The daemon flag set below keeps this thread from blocking JVM exit.
                Thread thread = new Thread(task, "selvevel-fog-mask");
                thread.setDaemon(true);
                // One below normal priority, so mask finishing yields to the render and game
                // threads.
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });
    /**
     * The mask worker's finishing step. While running it owns the mask pixels,
     * so nothing touches them until the future is joined or observed done.
     */
    private @Nullable CompletableFuture<Void> finishing;
    /** Written before the future completes, read only after it is observed done. */
    private volatile boolean finishFailed;
    /**
     * Shared by all viewports: only the first worker failure is logged.
     */
    private static boolean finishFailureLogged;
    /**
     * Backbuffer pixels per tile texel from which tiles sample crisp.
     */
    private static final double CRISP_FROM = 1.5;
    /**
     * Below this zoom, draw passes zero overlays to drawTiles.
     */
    private static final double OVERLAY_ZOOM = 1;
    /** Base tiles drawn around the player on each side when following. */
    private static final int NEAR_TILES = 2;
    /**
     * With NEAR_TILES at 2, this is a 5 by 5 block, so 25.
     */
    private static final int NEAR_TILE_COUNT = (2 * NEAR_TILES + 1) * (2 * NEAR_TILES + 1);
    /**
     * Caps the level search in lodFor, the parent walks in drawStandIn and buildMask, and the fog
     * scale step, which is at most 11.99.
     */
    private static final int MAX_FOG_STEPS = 11;
    /** From this texel size on, any known sample point marks a surface texel known. */
    private static final double COARSE_TEXEL = 512;
    /**
     * Texels by which keepOffMapped grows known coverage on coarse surface masks.
     */
    private static final int COARSE_GROW = 2;

    /**
     * A view of the map: its screen rectangle, its centre in map units, its zoom
     * in screen pixels per unit, and an optional turn in radians.
     */
    public record View(int x, int y, int width, int height, double centerU, double centerV, double zoom, int layer,
            boolean round, boolean follows, float turn) {
        /**
         * Unturned, square, not following.
         */
        public View(int x, int y, int width, int height, double centerU, double centerV, double zoom, int layer) {
            this(x, y, width, height, centerU, centerV, zoom, layer, false, false, 0);
        }

        /**
         * Same as the full constructor, with no turn.
         */
        public View(int x, int y, int width, int height, double centerU, double centerV, double zoom, int layer,
                boolean round, boolean follows) {
            this(x, y, width, height, centerU, centerV, zoom, layer, round, follows, 0);
        }

        /**
         * Left edge in map units. For example, width 200, zoom 2 and centreU 0 give -50.
         */
        public double minU() {
            return centerU - width / 2.0 / zoom;
        }

        public double minV() {
            return centerV - height / 2.0 / zoom;
        }

        /**
         * Ignores the turn; for turned views the canvas from canvas() applies the rotation.
         */
        public float screenX(double u) {
            return (float) (x + width / 2.0 + (u - centerU) * zoom);
        }

        public float screenY(double v) {
            return (float) (y + height / 2.0 + (v - centerV) * zoom);
        }

        /**
         * Rotates the offset from the view centre by turn before scaling by zoom.
         */
        public float screenX(double u, double v) {
            if (turn == 0) return screenX(u);
            return (float) (x + width / 2.0
                    + ((u - centerU) * Math.cos(turn) - (v - centerV) * Math.sin(turn)) * zoom);
        }

        public float screenY(double u, double v) {
            if (turn == 0) return screenY(v);
            return (float) (y + height / 2.0
                    + ((u - centerU) * Math.sin(turn) + (v - centerV) * Math.cos(turn)) * zoom);
        }

        /** The unturned view to draw into: a turned square view grows to cover its corners. */
        public View ground() {
            // Round views come back unchanged. A turned square view grows to the circle through
            // its corners: 100 by 100 gives reach ceil(141.42 / 2) = 71, padding 21 per side and a
            // 142 by 142 view.
            if (turn != 0 && !round) {
                int reach = (int) Math.ceil(Math.hypot(width, height) / 2.0);
                int padX = reach - width / 2;
                int padY = reach - height / 2;
                return new View(x - padX, y - padY, width + 2 * padX, height + 2 * padY,
                        centerU, centerV, zoom, layer, false, follows, turn);
            }
            return this;
        }

        /**
         * Turned views wrap the canvas so that drawing rotates about the view's screen centre.
         */
        public MapCanvas canvas(GuiGraphicsExtractor graphics) {
            MapCanvas canvas = MapCanvas.of(graphics);
            return turn == 0 ? canvas : new TurnedCanvas(canvas, x + width / 2f, y + height / 2f, turn);
        }
    }

    /** Sample points per mask texel, as (u, v) fractions. */
    private static final double[] COARSE_SPOTS = {
            .25, .25, .75, .25, .25, .75, .75, .75
    };
    /**
     * One sample at the texel centre, used for every mask except coarse surface ones.
     */
    private static final double[] MIDDLE = {.5, .5};
    /** The quantization of {@link #opacity} in the fog parameters. */
    private static final int OPACITY_CODES = 31;
    /**
     * Kept in [0, 1] by the setter; below 1 the background is not filled, and the fog fade code
     * rises.
     */
    private float opacity = 1;
    /** Night strength; negative follows the level. */
    private float night = -1;
    /** How many finer levels a missing tile's stand-in looks down. */
    private static final int FINER_STAND_INS = 2;

    /**
     * Any negative value hands the choice back to NightLook.forView.
     */
    public void night(float night) {
        this.night = night;
    }

    /** Clamped to [0, 1]. */
    public void opacity(float opacity) {
        this.opacity = Math.max(0, Math.min(1, opacity));
    }

    /**
     * Draws without overlays, claims or a lit callback.
     */
    public void draw(GuiGraphicsExtractor graphics, MapLevel level, View view) {
        draw(graphics, level, view, 0, false, null);
    }

    /**
     * Draw the map over {@code frame}, the rectangle it is shown in. {@code lit}
     * runs after the tiles and before claims and overlays are drawn.
     */
    public void draw(GuiGraphicsExtractor graphics, MapLevel level, View frame,
            int overlays, boolean claims, @Nullable Runnable lit) {
        // The scissor is set to the frame because the ground view can extend past it; it is
        // disabled only after the fog.
        graphics.enableScissor(frame.x(), frame.y(),
                frame.x() + frame.width(), frame.y() + frame.height());
        View view = frame.ground();
        // Integer.MIN_VALUE marks the surface; any other layer is drawn as a cave.
        boolean cave = view.layer() != Integer.MIN_VALUE;
        int background = cave ? 0xFF0C0E12
                : (level.roofless() ? 0xFF29211F : 0xFF8C99AB);
        // An explicit night strength applies only to surface views of levels that are not
        // roofless; otherwise NightLook decides.
        float lamps = !(night < 0) && !cave && !level.roofless() ? night
                : NightLook.forView(level, view.layer());
        if (lamps > 0) background = NightLook.darken(background, lamps);
        // The opacity is clamped, so this holds only at exactly 1: translucent maps leave what
        // lies below visible.
        if (!(opacity < 1)) {
            if (view.round()) {
                MapCanvas.of(graphics).solid(Circle.in(frame).disc(), background);
            } else {
                graphics.fill(frame.x(), frame.y(), frame.x() + frame.width(), frame.y() + frame.height(), background);
            }
        }
        int alpha = Math.round(opacity * 255);
        // Remembered terrain exists only for the surface and is drawn first, under the tiles.
        MapMemory memory = cave ? null : level.memory();
        if (memory != null) memory.draw(view.canvas(graphics), view,
                NightLook.dim(lamps, alpha), lodFor(level, view), tileSampling(sampling(view)));
        // Overlays are dropped below OVERLAY_ZOOM.
        drawTiles(graphics, level, view, frame,
                view.zoom() >= OVERLAY_ZOOM ? overlays : 0, claims, lit, lamps);
        // Fog goes last, over tiles, claims and overlays.
        drawFog(graphics, level, view, frame, lamps);
        graphics.disableScissor();
    }

    /** Overview LOD for this view; only the surface layer of a level with overviews uses any. */
    public static int lodFor(MapLevel level, View view) {
        // Cave layers and levels without overviews always use LOD 0.
        if (view.layer() != Integer.MIN_VALUE || !level.hasOverviews()) return 0;
        // Screen pixels per map unit after the GUI scale.
        double guiPerWorld = view.zoom() * Minecraft.getInstance().getWindow().getGuiScale();
        if (view.zoom() >= DETAILED_ZOOM) {
            boolean wideOverview = !view.follows() && view.zoom() < 1
                    && mostTilesFor(view, 0) > 192;
            // Between zooms 0.5 and 1, a free view that would need more than 192 base tiles, at 2
            // or fewer pixels per unit, uses LOD 1.
            return wideOverview && 2 >= guiPerWorld ? 1 : 0;
        }
        // The loop raises lod while 4 / 2^(lod+1) is still at least guiPerWorld. At zoom 0.1 and
        // GUI scale 2 (0.2 pixels per unit) it stops at 4, and the line below then tries 3.
        int lod = 0;
        while (lod < MAX_FOG_STEPS && 4 / (double) (2 << lod) >= guiPerWorld) lod++;
        // One level finer when the tile count allows it.
        boolean wantFiner = lod > 1 || (lod == 1 && !view.follows());
        // Stepping finer needs lod above 1, or lod 1 in a free view, and at most 167 tiles at the
        // finer level.
        return wantFiner && mostTilesFor(view, lod - 1) <= 167 ? lod - 1 : lod;
    }

    /** Worst-case tile requests for this view at this LOD. */
    private static double mostTilesFor(View view, int lod) {
        // Tiles across times tiles down, each padded by 3. For example, width 800 at zoom 0.5 is
        // 1600 units: ceil(12.5) + 3 = 16 columns at LOD 0.
        double unit = 128.0 * (1 << lod);
        return (Math.ceil(view.width() / view.zoom() / unit) + 3)
                * (Math.ceil(view.height() / view.zoom() / unit) + 3);
    }

    /**
     * How tiles sample: crisp for unturned views when zoomed in far or when a
     * tile pixel covers enough screen pixels, smooth otherwise.
     */
    public static Sampling sampling(View view) {
        // Tile texels are taken as 4 per map unit here. At zoom 1 and GUI scale 2 that is 0.5
        // backbuffer pixels per texel, so sampling is smooth. Zoom 4 or more is crisp unless
        // turned, and any turn forces smooth.
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        double backbufferPerTexel = view.zoom() * guiScale / 4.0;
        return view.turn() != 0
                || (view.zoom() < 4 && backbufferPerTexel < CRISP_FROM)
                ? Sampling.TILE_SMOOTH : Sampling.TILE_CRISP;
    }

    /** Smooth tiles are drawn with area sampling. */
    static Sampling tileSampling(Sampling sampling) {
        // Crisp sampling passes through unchanged.
        return sampling == Sampling.TILE_SMOOTH ? Sampling.TILE_AREA : sampling;
    }

    /** Are all tiles in view available? Requests the missing ones. */
    public static boolean ready(MapLevel level, View view) {
        // The non-short-circuit &= keeps requesting every tile even after one is found missing.
        boolean ready = true;
        for (TileKey key : tilesIn(level, view))
            ready &= level.want(key, distance(key, view)) != null;
        return ready;
    }

    /** Does any loaded tile in view have content? */
    public static boolean showsAnything(MapLevel level, View view) {
        // Returns at the first loaded tile that is not empty.
        for (TileKey key : tilesIn(level, view)) {
            MapTile tile = level.peek(key);
            if (tile != null && !tile.isEmpty()) return true;
        }
        return false;
    }

    /** Every tile the view covers. */
    private static List<TileKey> tilesIn(MapLevel level, View view) {
        // An inclusive range of tiles touching the view. With minU -50, 100 units wide and unit
        // 128: floor(-0.39) = -1 to floor(0.39) = 0, so two columns.
        int lod = lodFor(level, view);
        double unit = 128.0 * (1 << lod);
        double minU = view.minU(), minV = view.minV();
        int tu0 = (int) Math.floor(minU / unit), tu1 = (int) Math.floor((minU + view.width() / view.zoom()) / unit);
        int tv0 = (int) Math.floor(minV / unit), tv1 = (int) Math.floor((minV + view.height() / view.zoom()) / unit);
        List<TileKey> keys = new ArrayList<>();
        for (int tu = tu0; tu <= tu1; tu++)
            for (int tv = tv0; tv <= tv1; tv++) keys.add(new TileKey(view.layer(), tu, tv, lod));
        return keys;
    }

    /** Map units from a tile's centre to the view centre. */
    private static double distance(TileKey key, View view) {
        // Used as the request priority passed to want, together with any offscreen penalty.
        double unit = 128.0 * (1 << key.lod());
        double du = (key.tileU() + .5) * unit - view.centerU(), dv = (key.tileV() + .5) * unit - view.centerV();
        return Math.sqrt(du * du + dv * dv);
    }

    private void drawTiles(GuiGraphicsExtractor graphics, MapLevel level, View view, View frame,
            int overlays, boolean claims, @Nullable Runnable lit, float night) {
        // The level, unit and tile range must match tilesIn so that ready and showsAnything judge
        // the same tiles.
        int lod = lodFor(level, view);
        double unit = 128.0 * (1 << lod);
        double minU = view.minU(), minV = view.minV();
        double maxU = minU + view.width() / view.zoom(), maxV = minV + view.height() / view.zoom();
        // One ring past the view is requested too, at low priority.
        int tu0 = (int) Math.floor(minU / unit), tv0 = (int) Math.floor(minV / unit);
        int tu1 = (int) Math.floor(maxU / unit), tv1 = (int) Math.floor(maxV / unit);
        Sampling sampling = sampling(view);
        Sampling drawn = tileSampling(sampling);
        MapCanvas canvas = view.canvas(graphics);
        // Screen side of one tile at this level.
        float size = (float) (unit * view.zoom());
        // Non-null only for round views; every tile quad is then clipped to the disc.
        Circle circle = view.round() ? Circle.in(view) : null;
        // Tile alpha comes from opacity, and the RGB is left white.
        int tint = (Math.round(opacity * 255) << 24) | 0x00FFFFFF;
        // Claims and overlays draw after all tiles.
        List<Runnable> above = new ArrayList<>();
        // The extra ring is requested but never drawn as visible.
        for (int tu = tu0 - 1; tu <= tu1 + 1; tu++)
            for (int tv = tv0 - 1; tv <= tv1 + 1; tv++) {
                TileKey key = new TileKey(view.layer(), tu, tv, lod);
                double du = (tu + .5) * unit - view.centerU(), dv = (tv + .5) * unit - view.centerV();
                double dist = Math.sqrt(du * du + dv * dv);
                boolean visible = tu >= tu0 && tu <= tu1 && tv >= tv0 && tv <= tv1;
                // Unturned coordinates: the canvas applies the turn.
                float sx = view.screenX((double) tu * unit), sy = view.screenY((double) tv * unit);
                // A grown view for a turned frame: skip tiles far outside the frame.
                if (view != frame) {
                    // The distance of the tile centre beyond the frame, less about half the tile's
                    // diagonal (0.7071 times size). Tiles more than one further size away are
                    // skipped, and tiles past the edge stay requested but are not drawn.
                    float out = outside(frame, sx + size / 2, sy + size / 2) - 0.7072f * size;
                    if (out > size) continue;
                    visible &= out <= 0;
                }
                // Tiles that are not visible get 100,000 added to their distance, which moves them
                // behind every visible request.
                MapTile tile = level.want(key, dist + (visible ? 0 : 100_000));
                // A tile that is missing, or that has no texture yet, is painted from relatives
                // instead.
                if (visible && (tile == null || tile.texture() == null)) {
                    drawStandIn(level, key, canvas, drawn, circle, sx, sy, size, tint, night);
                } else if (visible && tile != null && tile.texture() != null) {
                    // Overlays exist only on base tiles at level 0.
                    MapTexture overlay = overlays != 0 && lod <= 0 ? tile.overlay(overlays) : null;
                    MapTexture claimed = claims ? level.claims(key, tile) : null;
                    if (circle != null) {
                        // Null when the tile lies wholly outside the circle; nothing is drawn or
                        // deferred then.
                        Circle.Quads quads = circle.clip(sx, sy, sx + size, sy + size, 0, 0, 1, 1);
                        if (quads != null) {
                            drawTile(canvas, tile, drawn, quads.corners(), quads.uvs(), tint, night);
                            if (claimed != null)
                                above.add(() -> canvas.quad(claimed, sampling, quads.corners(), quads.uvs(), tint));
                            if (overlay != null)
                                above.add(() -> canvas.quad(overlay, sampling, quads.corners(), quads.uvs(), tint));
                        }
                    } else {
                        drawTile(canvas, tile, drawn, sx, sy, size, 0, 0, 1, 1, tint, night);
                        if (claimed != null) {
                            above.add(() -> canvas.rect(claimed, sampling, sx, sy, sx + size, sy + size, 0, 0, 1, 1, tint));
                        }
                        if (overlay != null) {
                            above.add(() -> canvas.rect(overlay, sampling, sx, sy, sx + size, sy + size, 0, 0, 1, 1, tint));
                        }
                    }
                }
            }
        // Base tiles around the player go over the overview before lit and the deferred layers.
        if (drawsNear(view, lod)) drawNear(level, view, canvas, drawn, circle, tint, night);
        if (lit != null) lit.run();
        above.forEach(Runnable::run);
    }

    /**
     * How far outside the (possibly turned) frame the point {@code (x, y)} lies;
     * negative inside.
     */
    private static float outside(View frame, float x, float y) {
        // Rotates the offset into the frame's axes and returns the larger per-axis excess. In an
        // unturned frame 100 wide, a point 80 right of centre is 30 outside.
        float dx = x - (frame.x() + frame.width() / 2f), dy = y - (frame.y() + frame.height() / 2f);
        float sin = (float) Math.sin(frame.turn()), cos = (float) Math.cos(frame.turn());
        return Math.max(Math.abs(dx * cos - dy * sin) - frame.width() / 2f,
                Math.abs(dx * sin + dy * cos) - frame.height() / 2f);
    }

    /**
     * Paint a missing tile from its nearest loaded ancestor, or else from
     * loaded finer tiles.
     */
    private static void drawStandIn(MapLevel level, TileKey key, MapCanvas canvas,
            Sampling sampling, @Nullable Circle circle,
            float sx, float sy, float size, int tint, float night) {
        // Walks up through parents until the level would pass MAX_FOG_STEPS, drawing from the
        // first one with a texture.
        TileKey above = key;
        for (int up = 1; key.lod() + up <= MAX_FOG_STEPS; up++) {
            above = above.parent();
            MapTile tile = level.standIn(above);
            if (tile != null && tile.texture() != null) {
                // The key's share of an ancestor up levels higher is 1/span per side. For tileU 5
                // and up 1, floorMod gives 1, so the right half (u 0.5 to 1); floorMod keeps
                // negative tiles in range too.
                int span = 1 << up;
                float u0 = (float) Math.floorMod(key.tileU(), span) / span;
                float v0 = (float) Math.floorMod(key.tileV(), span) / span;
                drawPart(canvas, tile, sampling, circle, sx, sy, size,
                        u0, v0, u0 + 1f / span, v0 + 1f / span, tint, night);
                return;
            }
        }
        // When no ancestor has a texture, up to two finer levels are tried.
        drawFiner(level, key, canvas, sampling, circle, sx, sy, size, tint, night, FINER_STAND_INS);
    }

    /** Paint the next {@code levels} halvings where each has arrived. */
    private static void drawFiner(MapLevel level, TileKey key, MapCanvas canvas,
            Sampling sampling, @Nullable Circle circle,
            float sx, float sy, float size, int tint, float night, int levels) {
        // The recursion ends at level 0 or when levels reach zero, halving the screen size each
        // step.
        if (key.lod() == 0 || levels == 0) return;
        float half = size / 2;
        for (int dy = 0; dy < 2; dy++)
            for (int dx = 0; dx < 2; dx++) {
                TileKey child = new TileKey(key.layer(), key.tileU() * 2 + dx,
                        key.tileV() * 2 + dy, key.lod() - 1);
                MapTile tile = level.standIn(child);
                if (tile != null && tile.texture() != null) {
                    drawPart(canvas, tile, sampling, circle,
                            sx + dx * half, sy + dy * half, half, 0, 0, 1, 1, tint, night);
                } else if (tile == null) {
                    drawFiner(level, child, canvas, sampling, circle,
                            sx + dx * half, sy + dy * half, half, tint, night, levels - 1);
                }
            }
    }

    /** Draw part of a tile, clipped to the circle when there is one. */
    private static void drawPart(MapCanvas canvas, MapTile tile, Sampling sampling,
            @Nullable Circle circle, float sx, float sy, float size,
            float u0, float v0, float u1, float v1, int tint, float night) {
        // Both paths take the same texture window u0 to u1, v0 to v1.
        if (circle != null) {
            Circle.Quads quads = circle.clip(sx, sy, sx + size, sy + size, u0, v0, u1, v1);
            if (quads != null) drawTile(canvas, tile, sampling, quads.corners(), quads.uvs(), tint, night);
            return;
        }
        drawTile(canvas, tile, sampling, sx, sy, size, u0, v0, u1, v1, tint, night);
    }

    private static void drawTile(MapCanvas canvas, MapTile tile, Sampling sampling, float sx, float sy, float size,
            float u0, float v0, float u1, float v1, int tint, float night) {
        // Corners go top-left, bottom-left, bottom-right, top-right, and the UVs follow the same
        // order.
        drawTile(canvas, tile, sampling,
                new float[]{sx, sy, sx, sy + size, sx + size, sy + size, sx + size, sy},
                new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, tint, night);
    }

    /** Draw one tile, with its light texture at night where it has one. */
    private static void drawTile(MapCanvas canvas, MapTile tile, Sampling sampling,
            float[] corners, float[] uvs, int tint, float night) {
        // By day the tint is used as is.
        if (night <= 0) {
            canvas.quad(tile.texture(), sampling, corners, uvs, tint);
            return;
        }
        int alpha = tint >>> 24;
        MapTexture light = tile.light();
        // At night, tiles without a light texture are only dimmed, keeping the tint's alpha.
        if (light == null) {
            canvas.quad(tile.texture(), sampling, corners, uvs, NightLook.dim(night, alpha));
            return;
        }
        canvas.nightTile(tile.texture(), sampling, light, corners, uvs,
                NightLook.params(night, sampling == Sampling.TILE_CRISP, alpha));
    }

    /** Whether base tiles around the player are drawn over an overview. */
    private boolean drawsNear(View view, int lod) {
        // buildMask uses the same test, so the fog counts near tiles exactly when drawNear paints
        // them.
        return lod > 0 && view.follows() && opacity >= 1;
    }

    /** Paint the base tiles around the view centre over the overview. */
    private static void drawNear(MapLevel level, View view, MapCanvas canvas,
            Sampling sampling, @Nullable Circle circle, int tint, float night) {
        // Always level-0 tiles, 128 units per side, in the 5 by 5 block around the tile under the
        // view centre.
        int side = 128;
        float size = (float) (side * view.zoom());
        int tu0 = (int) Math.floor(view.centerU() / side);
        int tv0 = (int) Math.floor(view.centerV() / side);
        for (int tu = tu0 - NEAR_TILES; tu <= tu0 + NEAR_TILES; tu++)
            for (int tv = tv0 - NEAR_TILES; tv <= tv0 + NEAR_TILES; tv++) {
                TileKey key = new TileKey(view.layer(), tu, tv, 0);
                float sx = view.screenX((double) tu * side), sy = view.screenY((double) tv * side);
                // A plain rectangle overlap with the unturned view; tiles that miss it are
                // requested at the offscreen penalty.
                boolean visible = sx < view.x() + view.width() && sx + size > view.x()
                        && sy < view.y() + view.height() && sy + size > view.y();
                MapTile tile = level.want(key, distance(key, view) + (visible ? 0 : 100_000));
                if (visible && tile != null && tile.texture() != null)
                    drawPart(canvas, tile, sampling, circle, sx, sy, size, 0, 0, 1, 1, tint, night);
            }
    }

    /** Observes mask builds in tests. */
    public interface MaskWatch {
        /**
         * Called before sampling begins.
         */
        void started();
        /**
         * Receives the raw sampled coverage, before rounding, growth, reach marks or memory.
         */
        void sampled(MapLevel level, int layer, int lod, double originU, double originV,
                double texel, boolean coarse, boolean near, int nearU, int nearV,
                int[] maskPixels);
        /**
         * Called only for surface views with memory, after the remembered shares are filled.
         */
        void remembered(MapMemory memory, int lod, double originU, double originV, double texel,
                float[] known);
        /**
         * Called right after finishing is handed off, so on the worker path it fires before the
         * mask is complete.
         */
        void finished();
    }

    /**
     * Read once per build into a local, so one build sees a single watcher.
     */
    private static volatile @Nullable MaskWatch maskWatch;

    /**
     * Shared by all viewports: start and end bracket each sampling pass, and close shrinks it.
     */
    private static final MaskTiles MASK_TILES = new MaskTiles();
    /**
     * The last tile fetched for each finer depth, reused while samples stay in the same tile;
     * cleared after each build.
     */
    private final @Nullable MapTile[] finer = new MapTile[FINER_STAND_INS];
    private final int[] lastFinerTu = new int[FINER_STAND_INS];
    private final int[] lastFinerTv = new int[FINER_STAND_INS];

    public static void watchMasksForTests(@Nullable MaskWatch watch) {
        maskWatch = watch;
    }

    private static volatile boolean fogHiddenForTests;
    /**
     * Set in the top byte of params for layer renders; it occupies bit 0x02 there, which the
     * quality bits leave free.
     */
    private static final int LAYER_CODE = 2;
    private @Nullable FogLayer fogLayer;
    private @Nullable LayerKey layerKey;
    /**
     * Raised on every upload and part of LayerKey, so a new mask forces a fresh layer render.
     */
    private long fogSerial;

    public static void hideFogForTests(boolean hide) {
        fogHiddenForTests = hide;
    }

    /** Build the fog mask for this view and draw the fog over it. */
    private void drawFog(GuiGraphicsExtractor graphics, MapLevel level, View view, View frame,
            float night) {
        // The view size in map units.
        double viewW = view.width() / view.zoom(), viewH = view.height() / view.zoom();
        // Zero from zoom 0.5 up, otherwise log2(0.5 / zoom). At zoom 0.1 that is log2(5) = 2.32:
        // stepIndex 2 and fraction floor(0.32 × 16) = 5.
        double scaleSteps = Math.min(MAX_FOG_STEPS + 0.99,
                Math.log(Math.max(1, 0.5 / view.zoom())) / Math.log(2));
        int stepIndex = (int) Math.floor(scaleSteps);
        int fraction = (int) Math.floor((scaleSteps - stepIndex) * 16);
        // Precedence makes this 1 << (stepIndex + 1), so stepIndex 2 gives 64 × 8 = 512.
        double stepOffset = 64.0 * (double) (1 << stepIndex + 1);
        // One extra stepOffset is added because snapping the origin down can shift the mask back
        // by up to one step.
        double extent = Math.max(viewW, viewH) + 2 * MASK_MARGIN + stepOffset;
        // Smallest power-of-two texel whose mask covers the view.
        int step = 0;
        double texel = 2.0;
        while (MASK * texel < extent) {
            texel *= 2;
            step++;
        }
        // The mask origin snaps to the step offset.
        double originU = Math.floor((view.minU() - MASK_MARGIN) / stepOffset) * stepOffset;
        double originV = Math.floor((view.minV() - MASK_MARGIN) / stepOffset) * stepOffset;
        // Read once and passed down so the build and its completion agree.
        boolean fast = TileBaker.fast();
        // The mask is built even with fog hidden, so tests still observe builds.
        buildMask(level, view, originU, originV, texel, stepIndex, fraction, fast);
        if (fogHiddenForTests) return;
        double span = MASK * texel;
        // The view's rectangle in mask texture coordinates, from 0 to 1 across the mask span.
        float mu0 = (float) ((view.minU() - originU) / span), mv0 = (float) ((view.minV() - originV) / span);
        float mu1 = (float) ((view.minU() + viewW - originU) / span), mv1 = (float) ((view.minV() + viewH - originV) / span);
        // The origin's index in step offsets, wrapped into 0 to 7; floorMod keeps negative origins
        // in range.
        int noiseU = Math.floorMod((long) (originU / stepOffset), 8);
        int noiseV = Math.floorMod((long) (originV / stepOffset), 8);
        boolean cave = view.layer() != Integer.MIN_VALUE;
        // Bit 7 marks caves, bits 4 to 6 hold the low three bits of stepIndex, and bits 0 to 3
        // hold fraction (0 to 15).
        int fogCode = (cave ? 0x80 : 0) | (stepIndex & 0x07) << 4 | fraction;
        int quality = (stepIndex >= 8 ? 0x08 : 0) | (fast ? 0x04 : 0) | (level.roofless() ? 0x01 : 0);
        // Both codes run from 0 to 31 at the ends of their ranges: fade at opacity 0, dark at
        // night 1.
        int fade = Math.round((1 - opacity) * OPACITY_CODES), dark = Math.round(night * 31);
        // The top byte is step in the high nibble plus quality. Bytes 2 and 1 are noise offset ×
        // 32 plus a 0 to 31 code, which fits a byte since 7 × 32 + 31 = 255. The low byte is
        // fogCode.
        int params = ((step * 16 + quality) << 24)
                | ((noiseU * 32 + fade) << 16)
                | ((noiseV * 32 + dark) << 8)
                | fogCode;
        MapCanvas canvas = view.canvas(graphics);
        // Fast surface views draw the fog directly; others go through the cached layer when it renders.
        boolean fullSize = fast && !cave && !level.roofless();
        // The layer renders with the unturned canvas and is drawn with the view's canvas, so a
        // turn is applied once.
        if (fullSize || !drawFogLayer(MapCanvas.of(graphics), canvas, view,
                originU, originV, span, params)) {
            if (view.round()) {
                Circle.Quads quads = Circle.in(view).clip(view.x(), view.y(), view.x() + view.width(),
                        view.y() + view.height(), mu0, mv0, mu1, mv1);
                if (quads != null)
                    canvas.fog(maskTexture, FogTextures.noise(),
                            detailTexture, quads.corners(), quads.uvs(),
                            frame.x(), frame.y(), frame.width(), frame.height(), params);
            } else {
                canvas.fog(maskTexture, FogTextures.noise(),
                        detailTexture, new float[]{
                                view.x(), view.y(),
                                view.x(), view.y() + view.height(),
                                view.x() + view.width(), view.y() + view.height(),
                                view.x() + view.width(), view.y()},
                        new float[]{mu0, mv0, mu0, mv1, mu1, mv1, mu1, mv0},
                        frame.x(), frame.y(), frame.width(), frame.height(), params);
            }
        }
    }

    /**
     * Render the fog into a layer texture at half the window's pixel density
     * and draw that layer; the layer is re-rendered only when its key changes.
     * False when the layer could not be rendered.
     */
    private boolean drawFogLayer(MapCanvas straight, MapCanvas canvas, View view,
            double originU, double originV, double span, int params) {
        // Half the GUI scale in layer pixels per screen pixel: at GUI scale 2 and zoom 0.5, each
        // layer pixel is 2 map units.
        double scale = Minecraft.getInstance().getWindow().getGuiScale() / 2.0;
        double texelsW = view.width() * scale, texelsH = view.height() * scale;
        double texel = 1 / (view.zoom() * scale);
        // The layer origin snaps to whole layer pixels, one pixel before the view, so panning
        // moves only the offset and not the sampled grid.
        double originX = (Math.floor(view.minU() / texel) - 1) * texel;
        double originZ = (Math.floor(view.minV() / texel) - 1) * texel;
        double offsetX = (view.minU() - originX) / texel, offsetZ = (view.minV() - originZ) / texel;
        // The width covers the offset plus the view, with one spare pixel.
        int width = (int) Math.ceil(offsetX + texelsW) + 1;
        int height = (int) Math.ceil(offsetZ + texelsH) + 1;
        if (fogLayer == null) fogLayer = new FogLayer();
        // The layer's extent expressed in mask texture coordinates.
        float u0 = (float) ((originX - originU) / span), v0 = (float) ((originZ - originV) / span);
        float u1 = (float) ((originX + width * texel - originU) / span);
        float v1 = (float) ((originZ + height * texel - originV) / span);
        // The game time keeps the layer animating.
        ClientLevel world = Minecraft.getInstance().level;
        LayerKey key = new LayerKey(fogSerial, params, width, height, u0, v0, u1, v1,
                world == null ? 0 : world.getGameTime());
        // A failed render returns false and leaves the old key, so the next frame tries again.
        if (!key.equals(layerKey) || fogLayer.texture() == null) {
            if (!fogLayer.render(straight, maskTexture, FogTextures.noise(), detailTexture,
                    width, height, u0, v0, u1, v1, params | LAYER_CODE << 24)) return false;
            layerKey = key;
        }
        MapTexture layer = fogLayer.texture();
        float size = fogLayer.size();
        // The part of the layer texture that lies under the view, since the layer extends past it
        // by the snapping offset.
        float su0 = (float) (offsetX / size), sv0 = (float) (offsetZ / size);
        float su1 = (float) ((offsetX + texelsW) / size), sv1 = (float) ((offsetZ + texelsH) / size);
        float x1 = view.x() + view.width(), y1 = view.y() + view.height();
        if (view.round()) {
            Circle.Quads quads = Circle.in(view).clip(view.x(), view.y(), x1, y1, su0, sv0, su1, sv1);
            if (quads != null) canvas.quad(layer, Sampling.CLAMP_LINEAR,
                    quads.corners(), quads.uvs(), 0xFFFFFFFF);
        } else {
            canvas.rect(layer, Sampling.CLAMP_LINEAR, view.x(), view.y(), x1, y1,
                    su0, sv0, su1, sv1, 0xFFFFFFFF);
        }
        return true;
    }

    /** The complete input set of the fog layer. */
    private record LayerKey(long serial, int params, int width, int height, float u0, float v0,
            float u1, float v1, long tick) {}

    /**
     * Sample tile coverage into the mask and finish it, on the worker when only
     * coverage changed and the geometry stayed the same.
     */
    private void buildMask(MapLevel level, View view, double originU, double originV,
            double texel, int scaleSteps, int fraction, boolean fast) {
        // Both textures are created together, at MASK texels per side.
        if (maskTexture == null) {
            maskTexture = MapTexture.create("selvevel fog mask", MASK, 1);
            detailTexture = MapTexture.create("selvevel fog details", MASK, 1);
        }
        int lod = lodFor(level, view);
        // Rounding applies only to surface masks finer than 16 units per texel.
        boolean rounded = MapStyle.get().roundedFog() && view.layer() == Integer.MIN_VALUE
                && texel < 16;
        MapMemory memory = view.layer() == Integer.MIN_VALUE ? level.memory() : null;
        boolean near = drawsNear(view, lod);
        // Integer.MIN_VALUE stands for no near block; otherwise this is the tile under the view
        // centre.
        int nearU = near ? (int) Math.floor(view.centerU() / 128.0) : Integer.MIN_VALUE;
        int nearV = near ? (int) Math.floor(view.centerV() / 128.0) : Integer.MIN_VALUE;
        int memoryLod = memory == null ? -1 : memory.lod(view, lod);
        MaskInputs inputs = new MaskInputs(
                level.coverageVersion(), memory == null ? 0 : memory.version(), view.layer(), lod, memoryLod,
                originU, originV, texel, rounded, scaleSteps, fraction, fast,
                nearU, nearV);
        boolean sameLevel = maskLevel.get() == level;
        // Must come before the equality test: a finished worker build is uploaded here, and a
        // failed one clears maskInputs so that it no longer matches.
        takeFinished();
        if (sameLevel && inputs.equals(maskInputs)) return;
        // Same geometry: the old mask stays up while the worker finishes the new one.
        boolean later = sameLevel && maskInputs != null && inputs.sameGeometry(maskInputs);
        // While the worker still owns the pixels, a build that could go to the worker waits for a
        // later frame, with inputs left unstored so they are retried. Any other build blocks until
        // the worker is done, because sampling below overwrites maskPixels.
        if (finishing != null) {
            if (later) return;
            finishing.join();
            finishing = null;
        }
        MaskWatch watch = maskWatch;
        if (watch != null) watch.started();
        // Stored before sampling, so the following frames with the same inputs return early even
        // while the worker is still finishing.
        maskInputs = inputs;
        if (!sameLevel) maskLevel = new WeakReference<>(level);
        int layer = view.layer();
        MaskTiles tiles = MASK_TILES;
        tiles.start(level);
        double unit = 128.0 * (1 << lod);
        // Each tile holds 64 by 64 coverage cells, so at level 0 a cell is 2 map units.
        double cell = unit / 64;
        // Consecutive samples in the same tile reuse the tile and its coarser fallback without
        // looking either up again.
        int lastTu = Integer.MIN_VALUE, lastTv = Integer.MIN_VALUE;
        MapTile tile = null, covering = null;
        int coveringTu = 0, coveringTv = 0, coveringLod = 0;
        MapTile[] finer = this.finer;
        int[] lastFinerTu = this.lastFinerTu, lastFinerTv = this.lastFinerTv;
        Arrays.fill(lastFinerTu, Integer.MIN_VALUE);
        Arrays.fill(lastFinerTv, Integer.MIN_VALUE);
        int lastNearTu = Integer.MIN_VALUE, lastNearTv = Integer.MIN_VALUE;
        MapTile nearTile = null;
        // Coarse surface masks take four samples per texel; all others take one.
        boolean coarse = view.layer() == Integer.MIN_VALUE && texel >= COARSE_TEXEL;
        double[] spots = coarse ? COARSE_SPOTS : MIDDLE;
        try {
            for (int y = 0; y < MASK; y++)
                for (int x = 0; x < MASK; x++) {
                    float covered = 0;
                    // Sampling stops early once a sample reaches full coverage.
                    for (int i = 0; i < spots.length && covered < 1; i += 2) {
                        double u = originU + (x + spots[i]) * texel, v = originV + (y + spots[i + 1]) * texel;
                        int tv = (int) Math.floor(v / unit);
                        // The clamp guards the top cell against rounding at the tile edge.
                        int gv = Math.min(63, (int) ((v - tv * unit) / cell));
                        int tu = (int) Math.floor(u / unit);
                        if (tu != lastTu || tv != lastTv) {
                            tile = tiles.get(layer, tu, tv, lod);
                            lastTu = tu;
                            lastTv = tv;
                            // Without coverage here, use the nearest coarser tile that has some.
                            covering = null;
                            // floorDiv halves negative tile indices toward minus infinity, so -3
                            // becomes -2, matching the parent tile.
                            if (tile == null || !tile.hasCoverage()) {
                                int cu = tu, cv = tv;
                                for (int l = lod + 1; l <= MAX_FOG_STEPS && covering == null; l++) {
                                    cu = Math.floorDiv(cu, 2);
                                    cv = Math.floorDiv(cv, 2);
                                    MapTile up = tiles.get(layer, cu, cv, l);
                                    if (up != null && up.hasCoverage()) {
                                        covering = up;
                                        coveringTu = cu;
                                        coveringTv = cv;
                                        coveringLod = l;
                                    }
                                }
                            }
                        }
                        float known = 0;
                        // The order of precedence is the tile's own coverage, then the nearest
                        // coarser tile, then the finer tiles.
                        if (tile != null && tile.hasCoverage()) {
                            int gu = Math.min(63, (int) ((u - tu * unit) / cell));
                            known = tile.coverage(gu, gv);
                        } else if (covering != null) {
                            double span = 128.0 * (1 << coveringLod);
                            double cs = span / 64;
                            int gu = Math.max(0, Math.min(63, (int) ((u - coveringTu * span) / cs)));
                            int gvc = Math.max(0, Math.min(63, (int) ((v - coveringTv * span) / cs)));
                            known = covering.coverage(gu, gvc);
                        } else {
                            // No coarser coverage: the first loaded finer tile decides.
                            for (int down = 1; down <= FINER_STAND_INS && lod - down >= 0; down++) {
                                double span = unit / (1 << down);
                                int fu = (int) Math.floor(u / span);
                                int fv = (int) Math.floor(v / span);
                                if (fu != lastFinerTu[down - 1] || fv != lastFinerTv[down - 1]) {
                                    finer[down - 1] = tiles.get(layer, fu, fv, lod - down);
                                    lastFinerTu[down - 1] = fu;
                                    lastFinerTv[down - 1] = fv;
                                }
                                MapTile child = finer[down - 1];
                                if (child != null) {
                                    if (child.hasCoverage()) {
                                        double cs = span / 64;
                                        int gu = Math.max(0, Math.min(63, (int) ((u - fu * span) / cs)));
                                        int gvc = Math.max(0, Math.min(63, (int) ((v - fv * span) / cs)));
                                        known = child.coverage(gu, gvc);
                                    }
                                    break;
                                }
                            }
                        }
                        // Base tiles drawn around the player count as well.
                        if (near && known < 1) {
                            int nu = (int) Math.floor(u / 128.0);
                            int nv = (int) Math.floor(v / 128.0);
                            if (Math.abs(nu - nearU) <= NEAR_TILES && Math.abs(nv - nearV) <= NEAR_TILES) {
                                if (nu != lastNearTu || nv != lastNearTv) {
                                    nearTile = tiles.get(layer, nu, nv, 0);
                                    lastNearTu = nu;
                                    lastNearTv = nv;
                                }
                                if (nearTile != null && nearTile.hasCoverage()) {
                                    double cs = 2.0;
                                    int gu = Math.min(63, (int) ((u - nu * 128.0) / cs));
                                    int gvn = Math.min(63, (int) ((v - nv * 128.0) / cs));
                                    known = Math.max(known, nearTile.coverage(gu, gvn));
                                }
                            }
                        }
                        // A texel takes the best of its sample points.
                        covered = Math.max(covered, known);
                    }
                    // Coarse texels count as known if any sample point is.
                    if (coarse && covered > 0) covered = 1;
                    // Coverage goes in the low byte with alpha set to 0xFF; the later passes fill
                    // in the other channels.
                    maskPixels[y * MASK + x] = 0xFF000000 | Math.round(covered * 255);
                }
        } finally {
            // Runs even if a lookup throws, so the tile source is always ended and the finer cache
            // always released.
            tiles.end();
            Arrays.fill(finer, null);                 // no tiles kept alive between rebuilds
        }
        if (watch != null) {
            watch.sampled(level, layer, lod, originU, originV, texel,
                    coarse, near, nearU, nearV, maskPixels);
        }
        boolean surface = layer == Integer.MIN_VALUE;
        // Only surface masks store remembered shares: from memory when there is one, otherwise
        // zeros. A NaN share counts as fully remembered.
        if (surface) {
            if (memory != null) {
                memory.ask(memoryLod, originU, originV, originU + MASK * texel, originV + MASK * texel);
                for (int y = 0; y < MASK; y++) {
                    double v = originV + (y + 0.5) * texel;
                    for (int x = 0; x < MASK; x++) {
                        float known = memory.known(memoryLod, originU + (x + 0.5) * texel, v);
                        remembered[y * MASK + x] = Float.isNaN(known) ? 1 : known;
                    }
                }
                if (watch != null) watch.remembered(memory, memoryLod, originU, originV, texel, remembered);
            } else {
                Arrays.fill(remembered, 0);
            }
        }
        // finishBuild reads maskPixels and remembered. On the worker path nothing may touch them
        // until the future is joined or observed done.
        finish(() -> finishBuild(inputs, rounded, surface), later);
        if (watch != null) watch.finished();
    }

    /** Blurs and reach marks; may run on the worker. */
    private void finishBuild(MaskInputs inputs, boolean rounded, boolean surface) {
        // Order matters. roundOff rewrites whole pixels, so it runs first. The growth and the soft
        // blur read the low byte before markReach adds green and red. Alpha from memory comes
        // after both.
        double texel = inputs.texel();
        boolean fast = inputs.fast();
        if (rounded) {
            // A radius of 10 map units in texels, at least 1: texel 2 gives 5, and texel 8 gives
            // round(1.25) = 1.
            int radius = Math.max(1, (int) Math.round(10.0 / texel));
            roundOff(radius);
        }
        if (surface && texel >= COARSE_TEXEL) keepOffMapped(COARSE_GROW);
        writeSoft(texel, !surface, fast);
        markReach(fogReach(texel, !surface, fast, inputs.scaleSteps()));
        // Remembered coverage goes into the alpha channel, inverted.
        if (surface) {
            // Inverted: a remembered share of 1 gives alpha 0 and 0 gives 255, while 0.5 gives 255
            // - 128 = 127.
            for (int index = 0; index < MASK * MASK; index++) {
                maskPixels[index] = (maskPixels[index] & 0x00FFFFFF)
                        | ((255 - Math.round(remembered[index] * 255)) << 24);
            }
        }
        writeDetail();
    }

    /** Finish now and upload, or hand the work to the worker when {@code later}. */
    private void finish(Runnable work, boolean later) {
        // An inline finish uploads in the same frame.
        if (!later) { work.run(); uploadMask(); return; }
        // Cleared before submitting; the worker sets it on failure, and takeFinished reads it only
        // after isDone.
        this.finishFailed = false;
        this.finishing = CompletableFuture.runAsync(() -> {
            try {
                // Every Throwable is caught, so the future completes normally and failure shows
                // only through finishFailed.
                work.run();
            } catch (Throwable t) {
                this.finishFailed = true;
                if (!finishFailureLogged) {
                    finishFailureLogged = true;
                    Selvevel.LOGGER.error("Building the fog mask failed", t);
                }
            }
        }, MASK_WORKER);
    }

    /** A finished build is uploaded; a failure clears the key so it retries. */
    private void takeFinished() {
        // Never blocks: a running build is left alone and checked again on the next build.
        if (finishing == null || !finishing.isDone()) return;
        finishing = null;
        if (finishFailed) { maskInputs = null; return; }
        uploadMask();
    }

    private void uploadMask() {
        if (maskTexture != null) maskTexture.write(0, 0, 0, MASK, maskPixels);
        if (detailTexture != null) detailTexture.write(0, 0, 0, MASK, detailPixels);
        // The layer key includes the serial, so the cached fog layer is rendered afresh.
        fogSerial++;                   // invalidates the fog layer
    }

    /** Remembered coverage per mask texel. */
    private final float[] remembered = new float[MASK * MASK];

    /** How far the fog reaches from a texel: left, right, up and down, in texels. */
    private static int[] fogReach(double texel, boolean indoor, boolean fast, int step) {
        // For example, at texel 8, outdoors, not fast, at step 2: halo 16.8, contour range 1.9 ×
        // 2.1 = 3.99, shift 0.80 and sun leap 9 × 8 / 8 = 9. That gives left 11, right 6, up 6 and
        // down 7.
        double heightSpread = indoor ? 4 : 10;
        double halo = indoor ? 2.5 : 7;
        if (halo >= 5.0 && !fast) halo *= 2.4;
        double contourRange = 1.9 * Math.max(halo / texel, 1);
        double shift = heightSpread * 0.643 / texel;
        double sunLeap = fast ? 0 : 9 * (1 << step + 1) / texel;
        double round = 1.5;
        return new int[]{
                (int) Math.ceil(Math.max(contourRange, sunLeap) + round),
                (int) Math.ceil(contourRange + round),
                (int) Math.ceil(Math.max(contourRange, sunLeap * 0.4) + round),
                (int) Math.ceil(contourRange + shift + round)};
    }

    /**
     * Summed-area tables with one extra zero row and column, 257 by 257; row 0 and column 0 are
     * never written.
     */
    private final int[] notKnownCounts = new int[(MASK + 1) * (MASK + 1)];
    private final int[] notUnknownCounts = new int[(MASK + 1) * (MASK + 1)];

    /**
     * Mark texels whose whole reach is known (green) or whose whole reach is
     * unknown (red), using summed-area tables.
     */
    private void markReach(int[] reach) {
        // Entry (y+1, x+1) counts texels in rows 0 to y and columns 0 to x, so four lookups give
        // the count for any window.
        int stride = MASK + 1;
        int[] notKnown = notKnownCounts;
        int[] notUnknown = notUnknownCounts;
        for (int y = 0; y < MASK; y++) {
            int rowNotKnown = 0;
            int rowNotUnknown = 0;
            for (int x = 0; x < MASK; x++) {
                int index = y * MASK + x;
                int covered = maskPixels[index] & 0xFF;
                rowNotKnown += covered == 255 ? 0 : 1;
                rowNotUnknown += covered == 0 ? 0 : 1;
                notKnown[(y + 1) * stride + x + 1] = notKnown[y * stride + x + 1] + rowNotKnown;
                notUnknown[(y + 1) * stride + x + 1] = notUnknown[y * stride + x + 1] + rowNotUnknown;
            }
        }
        for (int y = 0; y < MASK; y++) {
            // The window runs over rows y0 to y1 - 1 and columns x0 to x1 - 1, clipped to the
            // mask, with the exclusive end built into the +1.
            int y0 = Math.max(0, y - reach[2]);
            int y1 = Math.min(MASK - 1, y + reach[3]) + 1;
            for (int x = 0; x < MASK; x++) {
                int x0 = Math.max(0, x - reach[0]);
                int x1 = Math.min(MASK - 1, x + reach[1]) + 1;
                int sum = notKnown[y1 * stride + x1] - notKnown[y0 * stride + x1] - notKnown[y1 * stride + x0]
                        + notKnown[y0 * stride + x0];
                // A zero count means every texel in the window is fully covered, and the red check
                // is skipped.
                if (sum == 0) {
                    maskPixels[y * MASK + x] |= 0x0000FF00;
                    continue;
                }
                sum = notUnknown[y1 * stride + x1] - notUnknown[y0 * stride + x1] - notUnknown[y1 * stride + x0]
                        + notUnknown[y0 * stride + x0];
                // Red when no texel in the window has any coverage.
                if (sum == 0) maskPixels[y * MASK + x] |= 0x00FF0000;
            }
        }
    }

    private final float[] blurA = new float[MASK * MASK];
    private final float[] blurB = new float[MASK * MASK];
    private final int[] grownLine = new int[MASK];

    /** Grow known coverage by {@code grow} texels with a separable running max. */
    private void keepOffMapped(int grow) {
        // Rows first, then columns, giving a square dilation: grow 2 spreads each texel over 5 by
        // 5.
        int[] state = grownLine;
        for (int axis = 0; axis < 2; axis++) {
            boolean row = axis == 0;
            for (int line = 0; line < MASK; line++) {
                for (int i = 0; i < MASK; i++) {
                    int sum = 0;
                    for (int s = Math.max(0, i - grow); s <= Math.min(MASK - 1, i + grow); s++)
                        sum = Math.max(sum, maskPixels[index(line, s, row)] & 0xFF);
                    // The whole line is buffered first, so the writes below never feed later reads
                    // in the same line.
                    state[i] = sum;
                }
                for (int i = 0; i < MASK; i++) {
                    int index = index(line, i, row);
                    // Only the low byte changes; the other channels are kept.
                    maskPixels[index] = (maskPixels[index] & 0xFFFFFF00) | state[i];
                }
            }
        }
    }

    /**
     * Round the edges of known coverage: blur it, then apply a smoothstep; a
     * texel never becomes more known than it was.
     */
    private void roundOff(int radius) {
        // Two horizontal and vertical box-blur pairs, applied to coverage from 0 to 1.
        for (int i = 0; i < maskPixels.length; i++) blurA[i] = (maskPixels[i] & 0xFF) / 255f;
        boxBlur(blurA, blurB, radius, true);
        boxBlur(blurB, blurA, radius, false);
        boxBlur(blurA, blurB, radius, true);
        boxBlur(blurB, blurA, radius, false);
        for (int i = 0; i < maskPixels.length; i++) {
            // A smoothstep over blurred values from 0.5 to 0.85: 0.5 or less gives 0, 0.675 gives
            // 0.5, and 0.85 or more gives 1.
            float fraction = Math.max(0, Math.min(1, (blurA[i] - 0.5f) / 0.35f));
            float silhouette = fraction * fraction * (3 - 2 * fraction);
            int alpha = Math.min(maskPixels[i] & 0xFF, Math.round(silhouette * 255));
            // The min with the old value means the rounding only removes coverage. The upper bytes
            // reset to 0xFF000000, so this must precede markReach and the memory alpha.
            maskPixels[i] = 0xFF000000 | alpha;
        }
    }

    /** Index of sample {@code sample} along a row, or along a column when not horizontal. */
    private static int index(int row, int sample, boolean horizontal) {
        return horizontal ? row * MASK + sample : sample * MASK + row;
    }

    /**
     * A sliding window sum over 2 × radius + 1 texels, with each end texel repeated past the edge.
     * At radius 1 and i = 0, the first window is src[0] + src[0] + src[1].
     */
    private static void boxBlur(float[] src, float[] dst, int radius, boolean horizontal) {
        float inverse = 1f / (2 * radius + 1);
        for (int line = 0; line < MASK; line++) {
            float sum = 0;
            for (int i = -radius; i <= radius; i++)
                sum += src[index(line, Math.max(0, Math.min(MASK - 1, i)), horizontal)];
            for (int i = 0; i < MASK; i++) {
                dst[index(line, i, horizontal)] = sum * inverse;
                // The sum moves one step: the texel entering on the right is added, and the one
                // leaving on the left is removed.
                int incoming = Math.min(MASK - 1, i + radius + 1);
                int outgoing = Math.max(0, i - radius);
                sum += src[index(line, incoming, horizontal)]
                        - src[index(line, outgoing, horizontal)];
            }
        }
    }

    /** The soft coverage goes into the detail texture's red channel. */
    private void writeDetail() {
        // The red byte holds the soft value, and the other bytes stay zero.
        for (int index = 0; index < MASK * MASK; index++) {
            int alpha = softBytes[index] & 0xFF;
            detailPixels[index] = (alpha << 16);
        }
    }

    /**
     * Coverage as 0 to 1, for bilinear taps in knownAt.
     */
    private final float[] knownShare = new float[MASK * MASK];
    private final int[] notFullCounts = new int[(MASK + 1) * (MASK + 1)];
    private final int[] notEmptyCounts = new int[(MASK + 1) * (MASK + 1)];

    /**
     * Blurred coverage, computed only where the neighbourhood is neither fully
     * known nor fully unknown.
     */
    private void writeSoft(double texel, boolean indoor, boolean fast) {
        // Only the halo feeds the blur ranges here; markReach uses the same halo choice through
        // fogReach.
        double halo = indoor ? 2.5 : 7;
        boolean wide = halo >= 5.0 && !fast;
        double contourRange = Math.max(halo / texel, 1);
        double shadowRange = Math.max(halo * 2.4 / texel, 1);
        // A window that holds every tap blurAt can reach, plus 2. Outdoors, not fast, at texel 8:
        // shadow range 2.1, so ceil(3.99) + 2 = 6.
        int climb = (int) Math.ceil(1.9 * (wide ? shadowRange : contourRange)) + 2;
        int row = MASK + 1;
        for (int y = 0; y < MASK; y++) {
            int rowNotFull = 0;
            int rowNotEmpty = 0;
            for (int x = 0; x < MASK; x++) {
                int index = y * MASK + x;
                int covered = maskPixels[index] & 0xFF;
                knownShare[index] = covered / 255f;
                rowNotFull += covered == 255 ? 0 : 1;
                rowNotEmpty += covered == 0 ? 0 : 1;
                notFullCounts[(y + 1) * row + x + 1] = notFullCounts[y * row + x + 1] + rowNotFull;
                notEmptyCounts[(y + 1) * row + x + 1] = notEmptyCounts[y * row + x + 1] + rowNotEmpty;
            }
        }
        for (int y = 0; y < MASK; y++) {
            int top = Math.max(0, y - climb);
            int bottom = Math.min(MASK - 1, y + climb) + 1;
            for (int x = 0; x < MASK; x++) {
                int left = Math.max(0, x - climb);
                int right = Math.min(MASK - 1, x + climb) + 1;
                float value;
                int sum = notFullCounts[bottom * row + right] - notFullCounts[top * row + right]
                        - notFullCounts[bottom * row + left] + notFullCounts[top * row + left];
                // A fully covered window yields 1 and a fully empty one yields 0, and neither is
                // sampled.
                if (sum == 0) value = 1;
                else {
                    sum = notEmptyCounts[bottom * row + right] - notEmptyCounts[top * row + right]
                            - notEmptyCounts[bottom * row + left] + notEmptyCounts[top * row + left];
                    if (sum == 0) value = 0;
                    else {
                        value = blurAt(x + 0.5, y + 0.5, contourRange);
                        // Wide halos average the near blur with the wider one.
                        if (wide) value = 0.5f * value + 0.5f
                                * blurAt(x + 0.5, y + 0.5, shadowRange);
                    }
                }
                // Values from 0 to 1 round to 0 to 255; bytes above 127 come out negative in Java
                // and are masked back by readers.
                softBytes[y * MASK + x] = (byte) Math.round(value * 255);
            }
        }
    }

    /** Coverage blurred with a nine-tap kernel of the given range. */
    private float blurAt(double px, double py, double range) {
        // The weights sum to 1: the centre at 0.2, four axis taps at 0.1 and four diagonal taps at
        // 0.1, with the diagonal taps range × 1.9 out on each axis.
        double diagonal = range * 1.9;
        return knownAt(px, py) * 0.2f
                + (knownAt(px + range, py) + knownAt(px - range, py)
                + knownAt(px, py + range) + knownAt(px, py - range)) * 0.1f
                + (knownAt(px + diagonal, py + diagonal) + knownAt(px - diagonal, py + diagonal)
                + knownAt(px + diagonal, py - diagonal) + knownAt(px - diagonal, py - diagonal)) * 0.1f;
    }

    /** Bilinear coverage at a mask position, clamped to the edges. */
    private float knownAt(double px, double py) {
        // Texel centres sit at +0.5, so px 0.5 lands exactly on texel 0. Positions past an edge
        // clamp to the edge texel.
        double sx = px - 0.5, sy = py - 0.5;
        int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy);
        float tx = (float) (sx - x0), ty = (float) (sy - y0);
        int x1 = Math.min(MASK - 1, Math.max(0, x0 + 1)), y1 = Math.min(MASK - 1, Math.max(0, y0 + 1));
        x0 = Math.min(MASK - 1, Math.max(0, x0)); y0 = Math.min(MASK - 1, Math.max(0, y0));
        float top = knownShare[y0 * MASK + x0] + (knownShare[y0 * MASK + x1] - knownShare[y0 * MASK + x0]) * tx;
        float bottom = knownShare[y1 * MASK + x0] + (knownShare[y1 * MASK + x1] - knownShare[y1 * MASK + x0]) * tx;
        return top + (bottom - top) * ty;
    }

    public void close() {
        if (finishing != null) {
            // Joined before the textures close, because finishBuild may still be running.
            finishing.join();           // the worker may still be writing the mask
            finishing = null;
        }
        if (maskTexture != null) { maskTexture.close(); maskTexture = null; }
        if (detailTexture != null) { detailTexture.close(); detailTexture = null; }
        if (fogLayer != null) { fogLayer.close(); fogLayer = null; }
        // With the keys cleared, the next draw recreates the textures and rebuilds both mask and
        // layer.
        layerKey = null;
        maskInputs = null;
        // The shared tile source is shrunk on every viewport close.
        MASK_TILES.shrink();
    }

}
