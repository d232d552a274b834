package dev.selvevel.waypoint;

import dev.selvevel.Settings;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Draws waypoint beams as textured screen-space quads. Each beam is cut into the spans that terrain between the
 * eye and the beam leaves visible, found by {@link #look(Sight,double,double,double,double)}; the top
 * {@link #TIP} blocks fade out.
 */
public final class WaypointBeams {
    /** The beam's full height above the point, in blocks. */
    static final int HEIGHT = 256;
    /** The top this many blocks of the beam fade out. */
    private static final int TIP = 64;
    /** Width of the bright core, in blocks. */
    private static final float CORE = 0.4f;
    /** Width of the dim edge, in blocks. */
    private static final float EDGE = 0.8f;
    /** Pixel floors for the above, in GUI pixels. */
    private static final float CORE_MIN = 2f;
    private static final float EDGE_MIN = 5f;
    /** Per-layer alpha. */
    private static final float CORE_ALPHA = 0.9f;
    private static final float EDGE_ALPHA = 0.45f;
    /** Beams this close to the eye, horizontally, aren't drawn; they fade in until {@link #FULL}. */
    private static final double GONE = 3;
    private static final double FULL = 12;
    /** Between these distances the beam dims down to {@link #FAR_ALPHA}. */
    private static final double DIM_FROM = 256;
    private static final double DIM_TO = 2048;
    private static final float FAR_ALPHA = 0.7f;
    /** How far the occlusion walk goes: the render distance plus a chunk, in blocks. */
    private double reach;
    /** Cross-section alpha profile of the texture: clear at both edges, opaque through the middle. */
    private static final float[] ACROSS = {0, 0.4f, 1, 1, 1, 1, 0.4f, 0};
    /** Widens the quads so the texture's soft edges fall outside the nominal width. */
    private static final float SOFT = 1.6f;
    /** Alpha down the texture's rows: the first row clear, the rest solid. */
    private static final float[] DOWN = {0, 1, 1, 1, 1, 1, 1, 1};
    /** v at the center of the clear row and of the first solid row. */
    private static final float CLEAR_V = 0.0625f;
    private static final float SOLID_V = 3f / 16;
    /** The texture's size in texels. */
    private static final int TEXTURE = 8;
    private static @Nullable MapTexture texture;
    /** Blocks the occlusion walks may visit per frame; the beams left over resume next frame from
     *  {@link #next}. */
    private static final int BLOCKS = 4000;
    /** Quarter-block parts of the beam's height that occlusion is tracked in. */
    private static final int PER_BLOCK = 4;
    /**
     * Equals HEIGHT * PER_BLOCK, so part indices map one to one onto the beam's height.
     */
    private static final int PARTS = 1024;
    /** Occlusion of a block that hides nothing. */
    private static final float[] CLEAR = new float[0];
    /** Indices of a block's coverage when looked at along x and along z. */
    private static final int ALONG_X = 2;
    private static final int ALONG_Z = 3;
    /** Least coverage for a block to hide the beam. */
    private static final float COVERS = 0.9f;
    /** Most blocks one look may visit. */
    private static final int LOOK_MOST = 12000;
    /** Milliseconds before a sight is looked up again, when the eye moved and when it didn't. */
    private static final long AGAIN_MOVING = 50L;
    private static final long AGAIN_STILL = 500L;
    private float[] xyz = new float[384];
    private float[] uvs = new float[256];
    private int[] colors = new int[32];
    private float opacity = 1;
    private int quads;

    /** Whether {@code waypoint} draws a beam under {@code mode}. */
    static boolean has(Waypoint waypoint, Settings.Beams mode) {
        return switch (mode) {
            case OFF -> false;
            case TEMPORARY -> waypoint.kind == Waypoint.Kind.TEMPORARY || waypoint.kind == Waypoint.Kind.DEATH;
            case ALL -> true;
        };
    }

    /** The visible spans of one beam, and when and from where they were looked up. */
    private static final class Sight {
        /** Visible spans as from/to pairs, in blocks above the point. */
        float[] spans = new float[8];
        int count;
        /** The eye the spans were looked up from, and when. */
        Vec3 at = Vec3.ZERO;
        long time;
        /** The frame the sight was last used in, for eviction. */
        long used;

        /** Due for another look after {@link #AGAIN_MOVING} when the eye moved, after {@link #AGAIN_STILL}
         *  regardless. */
        boolean stale(Vec3 eye, long now) {
            long age = now - time;
            // The eye counts as moved once it is more than 0.1 block away; 0.01 is that distance
            // squared.
            return age >= AGAIN_STILL || age >= AGAIN_MOVING && eye.distanceToSqr(at) > 0.01d;
        }

        void add(float from, float to) {
            // Runs under 0.05 block are dropped.
            if (to - from < 0.05f) return; // too short to draw
            // Doubles the array when full.
            if (count * 2 == spans.length) spans = Arrays.copyOf(spans, count * 4);
            spans[count * 2] = from;
            spans[count * 2 + 1] = to;
            count++;
        }
    }

    private final Map<UUID, Sight> sights = new HashMap<>();
    private final boolean[] hidden = new boolean[PARTS];
    private int blocks;

    /** Occlusion per block state, cached for states with a fixed shape. */
    private final Map<BlockState, float[]> blocking = new IdentityHashMap<>();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private @Nullable ClientLevel level;
    /**
     * Held weakly so a level left behind can be freed while only its identity is compared.
     */
    private WeakReference<ClientLevel> seenIn = new WeakReference<>(null);
    private Vec3 eye = Vec3.ZERO;
    private long frame;
    private long now;
    private int index;
    private int resume;
    private int next;

    /** Starts a frame: resets the budgets and the queued quads; call before a batch of {@link #add}s. */
    void begin(ClientLevel level, Vec3 eye, float width, float height, float z, float opacity) {
        quads = 0;
        this.opacity = opacity;
        this.level = level;
        // A different level makes every cached span meaningless, so all sights are dropped.
        if (seenIn.get() != level) { // another level: every sight is from elsewhere
            seenIn = new WeakReference<>(level);
            sights.clear();
        }
        this.eye = eye;
        this.width = width;
        this.height = height;
        this.z = z;
        frame += 1;
        now = System.nanoTime() / 1_000_000;
        blocks = BLOCKS;
        index = 0;
        resume = next;
        next = 0;
        // For example, a render distance of 12 chunks gives 208 blocks.
        reach = (Minecraft.getInstance().options.renderDistance().get() + 1) * 16;
        // Every 1200 frames, sights whose waypoints went undrawn that long are evicted.
        if (frame % 1200 == 0) sights.values().removeIf(sight -> frame - sight.used > 1200); // unused for 1200 frames
    }

    /** Screen size and depth for the current frame. */
    private float width, height, z;

    /** Queues the beam of {@code waypoint}, looking up its occlusion when due and the budget allows. */
    void add(Waypoint waypoint) {
        int index = this.index++;
        Vec3 eye = this.eye;
        double cx = waypoint.x + 0.5 - eye.x, cy = waypoint.y + 1 - eye.y, cz = waypoint.z + 0.5 - eye.z;
        double ground = Math.sqrt(cx * cx + cz * cz);
        // Also keeps ground well above zero, since look divides by it.
        if (ground <= GONE) return; // too close to draw
        Sight sight = sights.get(waypoint.id);
        // Beams before the resume point were looked up last frame; new beams always get a look while budget lasts.
        if ((sight == null || index >= resume && sight.stale(eye, now)) && blocks > 0) {
            if (sight == null) {
                sight = new Sight();
                sights.put(waypoint.id, sight);
            }
            look(sight, cx, cy, cz, ground);
            sight.at = eye;
            sight.time = now;
            if (blocks <= 0) next = index + 1; // out of budget: resume after this one next frame
        }
        if (sight == null) return; // not looked up yet
        sight.used = frame;
        if (sight.count == 0) return;

        double range = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // Rises from 0 at GONE to 1 at FULL. Squared out as near*(2-near) below, so 0.5 becomes
        // 0.75.
        float near = (float) Math.min(1, (ground - GONE) / (FULL - GONE));
        // 1 up to DIM_FROM, then FAR_ALPHA from DIM_TO on. At 1152 blocks the value is 0.85.
        float far = 1 - (1 - FAR_ALPHA) * (float) Math.max(0, Math.min(1, (range - DIM_FROM) / (DIM_TO -
                DIM_FROM)));
        // A color with zero alpha is drawn as fully opaque.
        int given = waypoint.color >>> 24;
        float level = near * (2 - near) * far * opacity * (given == 0 ? 0xff : given) / 0xff;
        int rgb = waypoint.color & 0xffffff;
        int edge = WaypointBeams.alpha(EDGE_ALPHA * level) << 24 | edgeColor(rgb);
        int core = WaypointBeams.alpha(CORE_ALPHA * level) << 24 | coreColor(rgb);
        // The untapered part: the bottom 192 blocks.
        float body = HEIGHT - TIP;
        for (int i = 0; i < sight.count; i++) {
            float bottom = sight.spans[i * 2], top = sight.spans[i * 2 + 1];
            if (bottom < body) piece(cx, cy, cz, bottom, Math.min(top, body), SOLID_V, SOLID_V,
                    width, height, z, edge, core);
            if (top > body) {
                float from = Math.max(bottom, body);
                piece(cx, cy, cz, from, top, tipV(from), tipV(top), width, height, z, edge, core);
            }
        }
    }

    /** Maps a height in the tip to v, from the solid row at the body's top to the clear row at the beam's top. */
    private static float tipV(float height) {
        // Runs from SOLID_V at 192 blocks to CLEAR_V at 256; halfway, at 224, v is 0.125.
        return SOLID_V + (CLEAR_V - SOLID_V) * (height - (HEIGHT - TIP)) / TIP;
    }

    /** Walks the columns from the eye toward the point, marks the quarter-block parts of the beam that blocks in
     *  between hide, and stores the shown runs as the sight's spans. */
    private void look(Sight sight, double dx, double dy, double dz, double ground) {
        Arrays.fill(hidden, false);
        int hiddenParts = 0;
        double limit = Math.min(ground, reach);
        double ux = dx / ground, uz = dz / ground; // horizontal unit direction
        double low = dy / ground, high = (dy + HEIGHT) / ground; // slopes to the beam's bottom and top
        int x = (int) Math.floor(eye.x), z = (int) Math.floor(eye.z);
        int stepX = ux > 0 ? 1 : -1, stepZ = uz > 0 ? 1 : -1;
        double perX = ux == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / ux);
        double perZ = uz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / uz);
        double nextX = ux == 0 ? Double.POSITIVE_INFINITY : (ux > 0 ? x + 1 - eye.x : eye.x - x) * perX;
        double nextZ = uz == 0 ? Double.POSITIVE_INFINITY : (uz > 0 ? z + 1 - eye.z : eye.z - z) * perZ;
        // The coverage checked is the face the sight line mostly looks through: the x-facing one
        // when the walk runs more along x.
        int face = Math.abs(ux) >= Math.abs(uz) ? ALONG_X : ALONG_Z;
        int floor = level.getMinY();
        // Each look may visit at most LOOK_MOST blocks past whatever frame budget is left, so one
        // look can drive blocks well below zero. For example, with 4000 left the floor is -8000.
        // The frame budget is only checked before a look starts, never inside one.
        int budget = blocks - LOOK_MOST;
        double entered = 0;
        while (entered < limit && hiddenParts < PARTS && blocks > budget) {
            // The stretch of the sight line inside this column, and the heights it passes between there.
            double near = Math.max(entered, 0.001);
            double far = Math.max(Math.min(Math.min(nextX, nextZ), limit), near);
            int top = Math.min(level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z),
                    (int) Math.floor(eye.y + Math.max(near * high, far * high)));
            int bottom = Math.max(floor, (int) Math.floor(eye.y + Math.min(near * low, far * low)));
            for (int y = top; y >= bottom && hiddenParts < PARTS; y--) {
                blocks--;
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) continue;
                float[] blocking = blocking(state);
                if (blocking == CLEAR || blocking[face] < COVERS) continue;
                // Project the block's bottom and top through the column onto the beam.
                double under = y + blocking[0] - eye.y, over = y + blocking[1] - eye.y;
                // A block edge at height "under" seen at horizontal distance d lines up with the
                // beam at under / d * ground above the eye; subtracting dy and scaling by
                // PER_BLOCK gives the part. For example, with dy 0, ground 100 and an edge 2 above
                // the eye at d 10, the edge lands at 20 blocks, which is part 80. Taking the min
                // and max over both ends of the stretch covers the whole column.
                int from = Math.max(0,
                        (int) Math.floor((Math.min(under / near, under / far) * ground - dy) * PER_BLOCK));
                int to = Math.min(PARTS,
                        (int) Math.ceil((Math.max(over / near, over / far) * ground - dy) * PER_BLOCK));
                for (int i = from; i < to; i++) {
                    if (!hidden[i]) {
                        hidden[i] = true;
                        hiddenParts++;
                    }
                }
            }
            if (nextX < nextZ) {
                x += stepX;
                entered = nextX;
                nextX += perX;
            } else {
                z += stepZ;
                entered = nextZ;
                nextZ += perZ;
            }
        }
        sight.count = 0;
        int start = -1;
        // Runs to PARTS inclusive so a shown run reaching the beam's top is closed and stored.
        for (int i = 0; i <= PARTS; i++) {
            boolean shown = i < PARTS && !hidden[i];
            if (shown && start < 0) start = i;
            else if (!shown && start >= 0) {
                sight.add(start / (float) PER_BLOCK, i / (float) PER_BLOCK);
                start = -1;
            }
        }
    }

    /** The block's bottom and top and its coverage along x and z, or {@link #CLEAR} if it hides nothing. */
    private float[] blocking(BlockState state) {
        // Shapes that vary by position are looked up at pos each time, so pos must already hold
        // the block's position, as it does inside the walk.
        boolean fixed = !state.getBlock().hasDynamicShape(); // only fixed shapes are cached
        float[] blocking = fixed ? this.blocking.get(state) : null;
        if (blocking == null) {
            blocking = CLEAR;
            try {
                VoxelShape shape = state.getVisualShape(level, pos, CollisionContext.empty());
                if (!shape.isEmpty() && !state.is(BlockTags.FENCES) && !state.is(BlockTags.FENCE_GATES)) {
                    double from = Math.max(0, shape.min(Direction.Axis.Y));
                    double to = Math.min(1, shape.max(Direction.Axis.Y));
                    double[] covered = new double[2];
                    shape.forAllBoxes((x1, y1, z1, x2, y2, z2) -> {
                        double tall = Math.min(to, y2) - Math.max(from, y1);
                        if (tall > 0) {
                            // covered[0] is the area seen looking along x (z extent times height),
                            // stored at ALONG_X. covered[1] is its counterpart for z. A full cube
                            // gives 1 for both.
                            covered[0] += (z2 - z1) * tall;
                            covered[1] += (x2 - x1) * tall;
                        }
                    });
                    // At least one face must be COVERS full over the shape's own height, or the
                    // block hides nothing.
                    if (to > from && Math.max(covered[0], covered[1]) >= COVERS * (to - from)) {
                        blocking = new float[]{(float) from, (float) to,
                                (float) Math.min(1, covered[0] / (to - from)),
                                (float) Math.min(1, covered[1] / (to - from))};
                    }
                }
            } catch (RuntimeException e) {
                // a shape that fails to compute hides nothing
            }
            if (fixed) this.blocking.put(state, blocking);
        }
        return blocking;
    }

    /** Ends the frame. */
    void end() {
        // Cleared so the level is not kept past the frame; look and blocking rely on it being set
        // by begin.
        level = null; // the level is not held between frames
    }

    /** Draws the queued quads in one textured call, creating the texture on first use. */
    void draw(GuiGraphicsExtractor graphics) {
        if (quads == 0) return;
        if (texture == null) {
            texture = MapTexture.create("selvevel waypoint beam", TEXTURE, 1);
            int[] bytes = new int[TEXTURE * TEXTURE];
            for (int v = 0; v < TEXTURE; v++) for (int u = 0; u < TEXTURE; u++) {
                // Row v and column u multiply the two profiles, so only the first row and the
                // outer columns fade.
                int alpha = Math.round(ACROSS[u] * DOWN[v] * 255);
                bytes[v * TEXTURE + u] = alpha << 24 | 0xffffff; // white, alpha from the profiles
            }
            texture.write(0, 0, 0, TEXTURE, bytes);
        }
        MapCanvas.of(graphics).rects(texture, Sampling.CLAMP_LINEAR, xyz, uvs, colors, quads);
    }

    /** Reusable clip-space ends for {@link #piece}. */
    private final Vector4f base = new Vector4f(), top = new Vector4f();

    /** Queues the quads of one visible span, {@code bottom} to {@code top} blocks above the point, cut at the
     *  near plane and clipped to the screen; an edge layer and a core layer, split into more steps the more the
     *  span tapers on screen. */
    private void piece(double cx, double cy, double cz, double bottom, double top, float baseV, float tipV,
            float width, float height, float z, int edge, int core) {
        if (!WorldProjection.clip(cx, cy + bottom, cz, base) || !WorldProjection.clip(cx, cy + top, cz, this.top))
            return;
        // Cut at the near plane, carrying v along.
        if (base.w < 0.05f && this.top.w < 0.05f) return;
        if (base.w < 0.05f) {
            // t is chosen so the interpolated w is exactly 0.05; v moves by the same fraction.
            float t = (0.05f - base.w) / (this.top.w - base.w);
            base.lerp(this.top, t);
            baseV += (tipV - baseV) * t;
        } else if (this.top.w < 0.05f) {
            float t = (0.05f - this.top.w) / (base.w - this.top.w);
            this.top.lerp(base, t);
            tipV += (baseV - tipV) * t;
        }
        // Clip space to screen pixels, with y flipped so it grows downward.
        float ax = (base.x / base.w + 1) / 2 * width, ay = (1 - base.y / base.w) / 2 * height;
        float bx = (this.top.x / this.top.w + 1) / 2 * width, by = (1 - this.top.y / this.top.w) / 2 * height;

        // Clip the segment to the screen plus a 96px margin, and drop pieces under half a pixel long.
        float t0 = 0, t1 = 1;
        // Parameter t runs from the top end (b) at 0 to the base end (a) at 1. Each side narrows
        // [t0, t1] to where the point stays within 96px of the screen.
        for (int side = 0; side < 4; side++) {
            float p = side == 0 ? bx + 96 : side == 1 ? width + 96 - bx : side == 2 ? by + 96 : height + 96 - by;
            float d = side == 0 ? ax - bx : side == 1 ? bx - ax : side == 2 ? ay - by : by - ay;
            if (d == 0) { if (p < 0) return; }
            else if (d > 0) t0 = Math.max(t0, -p / d);
            else t1 = Math.min(t1, -p / d);
        }
        float pixels = (float) Math.hypot(ax - bx, ay - by);
        if (t0 >= t1 || pixels * (t1 - t0) < 0.5f) return;
        // pixels is nonzero here because the check above requires pixels * (t1 - t0) >= 0.5.
        float nx = -(ay - by) / pixels, ny = (ax - bx) / pixels; // unit normal to the projected segment

        // Pixels per block of width at w = 1; dividing by an end's w gives the scale there.
        float half = WorldProjection.focal() * height / 2;
        float topScale = half / this.top.w, baseScale = half / base.w; // perspective scale at each end
        float gui = Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        // The more the width changes along the piece, the more steps it is split into.
        float nearScale = topScale + (baseScale - topScale) * t0;
        float farScale = topScale + (baseScale - topScale) * t1;
        float taper = Math.max(nearScale, farScale) / Math.min(nearScale, farScale);
        // For example, a piece twice as wide at one end as at the other (taper 2) gets 4 strokes.
        int strokes = taper < 1.02f ? 1 : taper < 2 ? 2 : taper < 6 ? 4 : 8;
        for (int layer = 0; layer < 2; layer++) {
            float fraction = layer == 0 ? EDGE : CORE;
            // Pixel floors in GUI pixels.
            float floor = (layer == 0 ? EDGE_MIN : CORE_MIN) / gui;
            int color = layer == 0 ? edge : core;
            for (int i = 0; i < strokes; i++) {
                float s0 = t0 + (t1 - t0) * i / strokes, s1 = t0 + (t1 - t0) * (i + 1) / strokes;
                float x0 = bx + (ax - bx) * s0, y0 = by + (ay - by) * s0;
                float x1 = bx + (ax - bx) * s1, y1 = by + (ay - by) * s1;
                // Half the width, widened by SOFT so the texture's faded columns fall outside the
                // nominal width.
                float radius0 = Math.max(floor, fraction * (topScale + (baseScale - topScale) * s0)) / 2 * SOFT;
                float radius1 = Math.max(floor, fraction * (topScale + (baseScale - topScale) * s1)) / 2 * SOFT;
                float v0 = tipV + (baseV - tipV) * s0, v1 = tipV + (baseV - tipV) * s1;
                if (strokes == 1) quad(x0 + nx * radius0, y0 + ny * radius0, x1 + nx * radius1, y1 + ny * radius1,
                        x1 - nx * radius1, y1 - ny * radius1, x0 - nx * radius0, y0 - ny * radius0, 0, 1, v0, v1, z, color);
                else {
                    // With several strokes each quad is split down its axis, each half taking half
                    // of u.
                    quad(x0 + nx * radius0, y0 + ny * radius0, x1 + nx * radius1, y1 + ny * radius1,
                            x1, y1, x0, y0, 0, .5f, v0, v1, z, color);
                    quad(x0, y0, x1, y1, x1 - nx * radius1, y1 - ny * radius1, x0 - nx * radius0, y0 - ny * radius0,
                            .5f, 1, v0, v1, z, color);
                }
            }
        }
    }

    /**
     * Moves each channel a quarter of the way to white: 0x80 becomes 0x9f.
     */
    public static int coreColor(int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        return (r + (0xff - r) / 4) << 16 | (g + (0xff - g) / 4) << 8 | (b + (0xff - b) / 4);
    }

    /**
     * Keeps a quarter of each channel: 0x80 becomes 0x20.
     */
    private static int edgeColor(int rgb) {
        return ((rgb >> 16 & 0xff) / 4 << 16) | ((rgb >> 8 & 0xff) / 4 << 8) | (rgb & 0xff) / 4;
    }

    private static int alpha(float value) {
        // Clamped to 0..255 because the alphas multiplied in can round past the ends.
        return Math.max(0, Math.min(0xff, Math.round(value * 0xff)));
    }

    /** Queues one quad with its u and v ranges and its color. */
    private void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
            float u0, float u1, float v0, float v1, float z, int color) {
        // The three arrays grow together and keep 12 coordinates and 8 uvs per color slot; they
        // start sized for 32 quads.
        if (quads == colors.length) { // full: double the room
            int grown = quads * 2;
            xyz = Arrays.copyOf(xyz, grown * 12);
            uvs = Arrays.copyOf(uvs, grown * 8);
            colors = Arrays.copyOf(colors, grown);
        }
        int vertex = quads * 12, texel = quads * 8;
        corner(vertex, texel, x0, y0, z, u0, v0);
        // Corners go around the quad: (u0,v0), (u0,v1), (u1,v1), (u1,v0).
        corner(vertex + 3, texel + 2, x1, y1, z, u0, v1);
        corner(vertex + 6, texel + 4, x2, y2, z, u1, v1);
        corner(vertex + 9, texel + 6, x3, y3, z, u1, v0);
        colors[quads++] = color;
    }

    private void corner(int vertex, int texel, float x, float y, float z, float u, float v) {
        xyz[vertex] = x; xyz[vertex + 1] = y; xyz[vertex + 2] = z;
        uvs[texel] = u; uvs[texel + 1] = v;
    }
}
