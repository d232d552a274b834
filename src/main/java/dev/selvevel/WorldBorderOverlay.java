package dev.selvevel;

import dev.selvevel.compat.ChunkyBorder;
import dev.selvevel.drawing.Drawing;
import dev.selvevel.drawing.DrawingOverlay;
import dev.selvevel.render.MapViewport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * The world border, drawn on the map as lines following the terrain instead of a flat box.
 *
 * <p>This is drawn through {@link DrawingOverlay}; each wall is its own stroked path.
 */
public final class WorldBorderOverlay {
    /** How far past the viewport's edges, in screen units, lines still count as shown. */
    private static final float MARGIN = 8.0F;
    /** Screen units between two ground samples along a wall, and never less than a block. */
    private static final float SAMPLE = 2.0F;
    /** Most ground samples along one wall. */
    private static final int MAX_SAMPLES = 4096;
    /** How far below the heightmap's top we search past leaves and logs for the ground. */
    private static final int TREE_REACH = 48;

    private final DrawingOverlay lines = new DrawingOverlay();
    /**
     * Indexes 0 to 3 are north, south, west and east. These and the piece Drawings are reused, so
     * the returned list is only valid until the next call.
     */
    private final Drawing[] sides = {new Drawing(), new Drawing(), new Drawing(), new Drawing()};
    /** The lines from the last call; cleared at the start of each. */
    private final List<Drawing> shown = new ArrayList<>(4);
    /** Reused strokes for the pieces of a Chunky border's outline. */
    private final List<Drawing> pieces = new ArrayList<>();
    /**
     * Parallel per-sample arrays for outline(). grow() keeps them the same length.
     */
    private double[] pieceXs = new double[256];
    private double[] pieceZs = new double[256];
    private float[] pieceHeights = new float[256];
    private int[] pieceSides = new int[256];
    /** Ground heights sampled along a north or south wall. */
    private float[] heights = new float[256];
    /** Scratch points for a north or south wall. */
    private double[] points = new double[512];
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /** The chunk we last read, kept since neighbouring samples often share it. */
    private @Nullable ChunkAccess chunk;
    private int chunkX;
    private int chunkZ;
    /** Whether chunk, chunkX and chunkZ hold a lookup; chunk itself may still be null for an unloaded one. */
    private boolean chunkRead;

    public void draw(
            GuiGraphicsExtractor graphics,
            Font font,
            MapViewport.View view,
            ClientLevel level,
            Entity viewer
    ) {
        List<Drawing> sides = sides(view, level, viewer);
        if (!sides.isEmpty()) {
            lines.draw(graphics, font, view, sides, null, null, false);
        }
    }

    /**
     * Works out the border's lines for this view.
     *
     * @return the lines to draw, empty if none of the border is in view
     */
    public List<Drawing> sides(MapViewport.View view, ClientLevel level, Entity viewer) {
        // The same list object is returned on every call, emptied first.
        shown.clear();
        // A Chunky border has a shape of its own, so draw that instead.
        ChunkyBorder.Shape chunky = ChunkyBorders.shape(level);
        if (chunky != null) {
            // ORing in 0xFF000000 forces the colour opaque.
            return outline(view, level, viewer, chunky, 0xFF000000 | ChunkyBorders.color());
        }
        WorldBorder border = level.getWorldBorder();
        Facing facing = Projection.facing();
        // The partial tick lets a border that is moving draw between ticks.
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double minX = border.getMinX(partialTick);
        double minZ = border.getMinZ(partialTick);
        double maxX = border.getMaxX(partialTick);
        double maxZ = border.getMaxZ(partialTick);
        double ax = facing.x(minX, minZ);
        double bx = facing.x(maxX, maxZ);
        double az = facing.z(minX, minZ);
        double bz = facing.z(maxX, maxZ);
        // After the facing transform the min and max corners may swap, so order them again.
        double west = Math.min(ax, bx);
        double east = Math.max(ax, bx);
        double north = Math.min(az, bz);
        double south = Math.max(az, bz);
        // The margin is in screen units. At zoom 2, 8 becomes 4 world units.
        double margin = MARGIN / view.zoom();
        double left = view.minU() - margin;
        double right = view.minU() + view.width() / view.zoom() + margin;
        double top = view.minV() - margin;
        double bottom = view.minV() + view.height() / view.zoom() + margin;
        if (east < left || west > right) {
            return shown;
        }
        int floor = level.getMinY();
        int ceiling = level.getMaxY() + 1;
        // Nothing to draw when the border's whole height range is above or below the view.
        if (Projection.v(floor, south) < top || Projection.v(ceiling, north) > bottom) {
            return shown;
        }
        // An edge off the map isn't drawn at all.
        boolean westShown = west >= left;
        boolean eastShown = east <= right;
        boolean northShown = Projection.v(floor, north) >= top;
        boolean southShown = Projection.v(ceiling, south) <= bottom;
        if (!westShown && !eastShown && !northShown && !southShown) {
            return shown;
        }
        // With a layer set, or in a dimension with a ceiling, the ground is not sampled. Every
        // height is then the viewer's feet, capped at the layer.
        boolean flatGround = view.layer() != Integer.MIN_VALUE || level.dimensionType().hasCeiling();
        double feet = viewer.getY();
        float flat = (float) (view.layer() != Integer.MIN_VALUE ? Math.min(feet, view.layer()) : feet);
        float fallback = flatGround ? flat : level.getSeaLevel();
        int color = 0xFF000000 | border.getStatus().getColor();
        // Don't trust a chunk cached by an earlier call.
        chunkRead = false;
        // These are the border's inside blocks. For example, south 100.0 gives block 99, and south
        // 100.5 gives 100.
        int northBlock = (int) Math.floor(north);
        int southBlock = (int) Math.ceil(south) - 1;
        int westBlock = (int) Math.floor(west);
        int eastBlock = (int) Math.ceil(east) - 1;
        // North and south walls are only sampled across the visible part.
        double from = Math.max(west, left);
        double to = Math.min(east, right);
        // Where the terrain meets the border in the corners, to stitch the side walls against.
        float[] corners = {Float.NaN, Float.NaN, Float.NaN, Float.NaN}; // north-west, north-east, south-west, south-east
        for (int side = 0; side < 2; side++) {
            boolean wall = side == 0 ? northShown : southShown;
            if (!wall) {
                continue;
            }
            double z = side == 0 ? north : south;
            int blockZ = side == 0 ? northBlock : southBlock;
            // Passing NaN as flat asks across() to sample the terrain.
            int count = across(view, level, facing, from, to, westBlock, eastBlock, blockZ, flatGround ? flat : Float.NaN, fallback);
            if (westShown) {
                // heights[0] sits at the wall's west end only when that end is in view, since
                // sampling starts at from = max(west, left).
                corners[side * 2] = heights[0];
            }
            if (eastShown) {
                // across() returns at least 2 samples, so count - 1 is a valid index.
                corners[side * 2 + 1] = heights[count - 1];
            }
            // Runs of equal height shrink to their ends.
            int kept = 0;
            for (int i = 0; i < count; i++) {
                // The first and last samples are always kept.
                if (i > 0 && i < count - 1 && heights[i - 1] == heights[i] && heights[i + 1] == heights[i]) {
                    continue;
                }
                points[kept * 2] = count == 1 ? from : from + (to - from) * i / (count - 1);
                points[kept * 2 + 1] = Projection.v(heights[i], z);
                kept++;
            }
            // points is reused by the other wall, so each stroke gets its own copy.
            show(side, color, Arrays.copyOf(points, kept * 2), facing);
        }
        for (int side = 0; side < 2; side++) {
            boolean wall = side == 0 ? westShown : eastShown;
            if (!wall) {
                continue;
            }
            double u = side == 0 ? west : east;
            int blockX = side == 0 ? westBlock : eastBlock;
            // Where a north or south wall didn't give the corner's height, read the ground there.
            float atNorth = corners[side];
            float atSouth = corners[2 + side];
            if (Float.isNaN(atNorth)) {
                atNorth = flatGround ? flat : groundOr(level, facing, blockX, northBlock, fallback);
            }
            if (Float.isNaN(atSouth)) {
                atSouth = flatGround ? flat : groundOr(level, facing, blockX, southBlock, fallback);
            }
            double northV = Projection.v(atNorth, north);
            double southV = Projection.v(atSouth, south);
            // The wall is clipped to the view's top and bottom, so it can be empty.
            double start = Math.max(top, Math.min(northV, southV));
            double end = Math.min(bottom, Math.max(northV, southV));
            if (start <= end) {
                show(2 + side, color, new double[] {u, start, u, end}, facing);
            }
        }
        // Don't hold on to the chunk between calls.
        chunk = null;
        chunkRead = false;
        return shown;
    }

    /**
     * Outlines a Chunky border's polygon along the terrain, in pieces clipped to the view.
     */
    private List<Drawing> outline(MapViewport.View view, ClientLevel level, Entity viewer, ChunkyBorder.Shape shape, int color) {
        Facing facing = Projection.facing();
        int corners = shape.corners();
        double[] xs = new double[corners];
        double[] zs = new double[corners];
        // Shoelace sum, which is twice the signed area. Its sign gives the winding that picks the
        // inward normal below.
        double area = 0.0;
        for (int i = 0; i < corners; i++) {
            xs[i] = facing.x(shape.xs()[i], shape.zs()[i]);
            zs[i] = facing.z(shape.xs()[i], shape.zs()[i]);
        }
        for (int i = 0; i < corners; i++) {
            int j = (i + 1) % corners;
            area += xs[i] * zs[j] - xs[j] * zs[i];
        }
        double margin = MARGIN / view.zoom();
        double left = view.minU() - margin;
        double right = view.minU() + view.width() / view.zoom() + margin;
        double top = view.minV() - margin;
        double bottom = view.minV() + view.height() / view.zoom() + margin;
        // The z range that can land in view between the level's lowest and highest block.
        double nearest = Projection.zAt(top, level.getMinY());
        double farthest = Projection.zAt(bottom, level.getMaxY() + 1);
        boolean flatGround = view.layer() != Integer.MIN_VALUE || level.dimensionType().hasCeiling();
        double feet = viewer.getY();
        float flat = (float) (view.layer() != Integer.MIN_VALUE ? Math.min(feet, view.layer()) : feet);
        float fallback = flatGround ? flat : level.getSeaLevel();
        // At least a block between samples. For example, zoom 0.5 gives a step of 4, and zoom 4 is
        // held at 1.
        double step = Math.max(1.0, SAMPLE / view.zoom());
        chunkRead = false;
        int count = 0;
        int pieces = 0;
        boolean firstFromStart = false;
        boolean open = false;
        double[] range = new double[2];
        // Caps the total samples over all edges. The loop stops once 2 or fewer remain.
        int budget = 16384;
        for (int i = 0; i < corners && budget > 2; i++) {
            int j = (i + 1) % corners;
            double ax = xs[i];
            double az = zs[i];
            double dx = xs[j] - ax;
            double dz = zs[j] - az;
            double length = Math.hypot(dx, dz);
            range[0] = 0.0;
            range[1] = 1.0;
            // Clip each edge to the view by its parameter along the edge.
            if (length == 0.0 || !clip(range, ax, dx, left, right) || !clip(range, az, dz, nearest, farthest)) {
                if (open) {
                    pieces = endPiece(count, pieces, color, facing, fallback);
                    count = 0;
                    open = false;
                }
                continue;
            }
            // An edge that enters the view partway starts a new piece.
            if (open && range[0] > 0.0) {
                pieces = endPiece(count, pieces, color, facing, fallback);
                count = 0;
                open = false;
            }
            // The first edge starts in view at its first corner, so the last piece may close onto
            // it.
            if (i == 0 && range[0] == 0.0) {
                firstFromStart = true;
            }
            // The inward normal, from the polygon's winding.
            double inX = area > 0 ? -dz / length : dz / length;
            double inZ = area > 0 ? dx / length : -dx / length;
            // Between 2 and MAX_SAMPLES, and never more than the budget. For example, length 100,
            // half visible, step 2 gives ceil(25) + 1 = 26.
            int samples = (int) Math.max(2.0, Math.min(MAX_SAMPLES, Math.min(budget, Math.ceil(length * (range[1] - range[0]) / step) + 1)));
            budget -= samples;
            // Continuing a piece, the first sample repeats the previous edge's last one, so skip it.
            for (int k = open ? 1 : 0; k < samples; k++) {
                double t = range[0] + (range[1] - range[0]) * k / (samples - 1);
                double x = ax + dx * t;
                double z = az + dz * t;
                if (count == pieceXs.length) {
                    grow();
                }
                pieceXs[count] = x;
                pieceZs[count] = z;
                // Remembering the edge keeps endPiece from dropping a corner point.
                pieceSides[count] = i;
                if (flatGround) {
                    pieceHeights[count] = flat;
                } else {
                    // Sample half a block inside the border, not on the line.
                    int blockX = (int) Math.floor(x + inX * 0.5);
                    int blockZ = (int) Math.floor(z + inZ * 0.5);
                    pieceHeights[count] = ground(level, facing.worldBlockX(blockX, blockZ), facing.worldBlockZ(blockX, blockZ));
                }
                count++;
            }
            open = true;
            // One that didn't reach the end doesn't connect to the following edge at all.
            if (range[1] < 1.0) {
                pieces = endPiece(count, pieces, color, facing, fallback);
                count = 0;
                open = false;
            }
        }
        if (open) {
            int before = pieces;
            pieces = endPiece(count, pieces, color, facing, fallback);
            // The last piece runs into the start of the first one, so draw them as one stroke.
            if (firstFromStart && before > 0 && pieces > before) {
                Drawing first = this.pieces.get(0);
                Drawing last = this.pieces.get(before);
                double[] joined = Arrays.copyOf(last.points, last.points.length + first.points.length - 2);
                System.arraycopy(first.points, 2, joined, last.points.length, first.points.length - 2);
                first.points = joined;
                shown.remove(last);
            }
        }
        chunk = null;
        chunkRead = false;
        return shown;
    }

    /** Narrows {@code range} to where {@code start + delta * t} lies within {@code [low, high]}, and says whether anything is left. */
    private static boolean clip(double[] range, double start, double delta, double low, double high) {
        // An edge parallel to this axis is either wholly inside the bounds or wholly outside, and
        // range is left as it is.
        if (delta == 0.0) {
            return start >= low && start <= high;
        }
        // For example, start 0, delta 10 and bounds [2, 5] narrow range to [0.2, 0.5]. A negative
        // delta swaps a and b, which min and max undo.
        double a = (low - start) / delta;
        double b = (high - start) / delta;
        range[0] = Math.max(range[0], Math.min(a, b));
        range[1] = Math.min(range[1], Math.max(a, b));
        return range[0] <= range[1];
    }

    private void grow() {
        int size = pieceXs.length * 2;
        pieceXs = Arrays.copyOf(pieceXs, size);
        pieceZs = Arrays.copyOf(pieceZs, size);
        pieceHeights = Arrays.copyOf(pieceHeights, size);
        pieceSides = Arrays.copyOf(pieceSides, size);
    }

    /** Fills in unreadable heights, drops redundant points, and adds the run as one stroke; returns the new piece count. */
    private int endPiece(int count, int pieces, int color, Facing facing, float fallback) {
        // Fewer than two points make no stroke, and the piece count is unchanged.
        if (count < 2) {
            return pieces;
        }
        float[] heights = pieceHeights;
        int known = -1;
        for (int i = 0; i < count; i++) {
            if (Float.isNaN(heights[i])) {
                // Unreadable heights copy the last readable one. Leading ones take the first
                // readable one, and a run with none at all takes the fallback.
                heights[i] = known >= 0 ? heights[known] : Float.NaN;
            } else {
                if (known < 0) {
                    Arrays.fill(heights, 0, i, heights[i]);
                }
                known = i;
            }
        }
        if (known < 0) {
            Arrays.fill(heights, 0, count, fallback);
        }
        double[] points = new double[count * 2];
        int kept = 0;
        for (int i = 0; i < count; i++) {
            // A point is dropped only between neighbours on the same edge at the same height.
            if (i <= 0 || i >= count - 1
                    || pieceSides[i - 1] != pieceSides[i] || pieceSides[i + 1] != pieceSides[i]
                    || heights[i - 1] != heights[i] || heights[i + 1] != heights[i]) {
                points[kept * 2] = pieceXs[i];
                points[kept * 2 + 1] = Projection.v(heights[i], pieceZs[i]);
                kept++;
            }
        }
        // Drawings are added only when the reused ones run out.
        if (this.pieces.size() == pieces) {
            this.pieces.add(new Drawing());
        }
        Drawing line = this.pieces.get(pieces);
        line.kind = Drawing.Kind.STROKE;
        line.color = color;
        line.points = Arrays.copyOf(points, kept * 2);
        line.turns = facing.turns;
        shown.add(line);
        return pieces + 1;
    }

    private void show(int side, int color, double[] points, Facing facing) {
        Drawing line = sides[side];
        line.kind = Drawing.Kind.STROKE;
        line.color = color;
        line.points = points;
        line.turns = facing.turns;
        shown.add(line);
    }

    /** Samples ground heights along a north or south wall into {@code heights}, and returns how many there are. */
    private int across(MapViewport.View view, ClientLevel level, Facing facing, double from, double to,
            int westBlock, int eastBlock, int blockZ, float flat, float fallback) {
        // Flat ground needs only the two ends.
        if (!Float.isNaN(flat)) {
            heights[0] = flat;
            heights[1] = flat;
            return 2;
        }
        double step = Math.max(1.0, SAMPLE / view.zoom());
        // For example, 100 units at step 2 gives 51 samples, capped at MAX_SAMPLES.
        int count = (int) Math.max(2.0, Math.min(MAX_SAMPLES, Math.ceil((to - from) / step) + 1));
        if (heights.length < count) {
            heights = new float[count];
            points = new double[count * 2];
        }
        int known = -1;
        for (int i = 0; i < count; i++) {
            // Clamped to the inside blocks, so an end sample never reads beyond the border.
            int blockX = (int) Math.max(westBlock, Math.min(eastBlock, Math.floor(from + (to - from) * i / (count - 1))));
            float height = ground(level, facing.worldBlockX(blockX, blockZ), facing.worldBlockZ(blockX, blockZ));
            if (Float.isNaN(height)) {
                height = known >= 0 ? heights[known] : Float.NaN;
            } else {
                // The first readable height also stands in for the unreadable ones before it.
                if (known < 0) {
                    Arrays.fill(heights, 0, i, height);
                }
                known = i;
            }
            heights[i] = height;
        }
        // Nothing was readable, so use the fallback height.
        if (known < 0) {
            Arrays.fill(heights, 0, count, fallback);
        }
        return count;
    }

    /** The ground at this spot, or {@code fallback} where it can't be read. */
    private float groundOr(ClientLevel level, Facing facing, int blockX, int blockZ, float fallback) {
        float height = ground(level, facing.worldBlockX(blockX, blockZ), facing.worldBlockZ(blockX, blockZ));
        return Float.isNaN(height) ? fallback : height;
    }

    /**
     * The ground a player would stand at, from the loaded chunks, or {@link Float#NaN} where the chunk there isn't loaded.
     */
    public float groundAt(ClientLevel level, int x, int z) {
        return ground(level, x, z);
    }

    /** Forgets the chunk read against, for when the one we just read may no longer be that spot's. */
    public void forgetChunk() {
        // Clearing chunkRead forces the next ground() call to look the chunk up again, even for
        // the same coordinates.
        chunk = null;
        chunkRead = false;
    }

    private float ground(ClientLevel level, int x, int z) {
        // The shift floors for negatives, so x = -1 is in chunk -1, and x & 15 gives 15 there.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        if (!chunkRead || chunkX != this.chunkX || chunkZ != this.chunkZ) {
            // Only chunks that are already loaded; none are requested.
            this.chunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            // A null result is cached too, so an unloaded chunk is not looked up again for each
            // sample.
            chunkRead = true;
        }
        ChunkAccess chunk = this.chunk;
        if (chunk == null) {
            return Float.NaN;
        }
        // Search down past air, leaves and logs for the ground under trees.
        int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
        // For example, a top of 120 searches down to 72, but never below the level's minimum Y.
        int lowest = Math.max(level.getMinY(), top - TREE_REACH);
        for (int y = top; y >= lowest; y--) {
            BlockState state = chunk.getBlockState(pos.set(x, y, z));
            if (state.isAir() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                continue;
            }
            // One above the solid block, which is where a player's feet would be.
            return y + 1;
        }
        // When the whole reach is air, leaves or logs, the heightmap top is used.
        return top + 1;
    }
}
