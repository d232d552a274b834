package dev.selvevel.web;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.compat.ChunkyBorder;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.data.SavedChunk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jspecify.annotations.Nullable;

/**
 * The web map's border file {@code border.json}: the ChunkyBorder world borders that are on now,
 * drawn as lines laid over the ground they run across.
 */
public final class WebBorder {

    // the file beside the tiles that the page reads
    static final String FILE = "border.json";

    // the file's content when there are no lines to draw
    static final String NONE = "{\"lines\":[]}";

    // the most steps a whole border is walked in; longer borders take longer steps
    private static final int MOST_SAMPLES = 20000;

    // how far a point may stray from the thinned line before it is kept
    private static final double TOLERANCE = 0.2;

    private WebBorder() {
    }

    /** The ground under one column, or {@code NaN} when it isn't known. */
    public interface Ground {
        float at(int worldX, int worldZ);
    }

    public record Line(String dimension, int color, double[] points) {
    }

    /**
     * The whole border as one closed line: walked around the shape side by side, each step
     * raised to the ground just inside it, and projected with {@code sin} and {@code cos} into
     * the page's coordinates. Steps with no known ground take their neighbours' ground, or
     * {@code seaLevel} when none is known at all.
     */
    public static double[] line(ChunkyBorder.Shape shape, Facing facing, double sin, double cos,
                                Ground ground, float seaLevel) {
        // The corners are first turned by the facing, so the walk, the winding and the normals are
        // all in the page's frame, not the world's.
        int corners = shape.corners();
        double[] xs = new double[corners];
        double[] zs = new double[corners];
        double area = 0;
        double round = 0;
        for (int i = 0; i < corners; i++) {
            xs[i] = facing.x(shape.xs()[i], shape.zs()[i]);
            zs[i] = facing.z(shape.xs()[i], shape.zs()[i]);
        }
        for (int i = 0; i < corners; i++) {
            int j = (i + 1) % corners;
            // Twice the signed area (shoelace sum). Only its sign is used, to tell which side of
            // each edge is inside.
            area += xs[i] * zs[j] - xs[j] * zs[i];
            round += Math.hypot(xs[j] - xs[i], zs[j] - zs[i]);
        }
        // At least one block per step. A ring 100000 blocks round steps 5 blocks, giving about
        // 20000 steps; a ring 400 round steps 1 block.
        double step = Math.max(1, round / MOST_SAMPLES);
        int[] sides = new int[corners];
        int samples = 0;
        for (int i = 0; i < corners; i++) {
            int j = (i + 1) % corners;
            double length = Math.hypot(xs[j] - xs[i], zs[j] - zs[i]);
            // A side of zero length, from a repeated corner, gets no steps. Any other side gets at
            // least one: 7.5 blocks at step 1 gives 8.
            sides[i] = length == 0 ? 0 : (int) Math.max(1, Math.ceil(length / step));
            samples += sides[i];
        }
        // One slot more than the steps, kept for the closing point.
        double[] us = new double[samples + 1];
        double[] rows = new double[samples + 1];
        float[] heights = new float[samples + 1];
        int n = 0;
        for (int i = 0; i < corners; i++) {
            if (sides[i] == 0) continue;
            int j = (i + 1) % corners;
            double dx = xs[j] - xs[i];
            double dz = zs[j] - zs[i];
            double length = Math.hypot(dx, dz);
            // the inward normal: which way is inside follows the ring's winding
            double inX = area > 0 ? -dz / length : dz / length;
            double inZ = area > 0 ? dx / length : -dx / length;
            for (int k = 0; k < sides[i]; k++) {
                // t runs from 0 to just under 1. Each side's end corner is the next side's first
                // step, so no corner is taken twice.
                double t = k / (double) sides[i];
                double x = xs[i] + dx * t;
                double z = zs[i] + dz * t;
                // half a block inside the wall, so the height is the ground on the inner side
                int columnX = (int) Math.floor(x + inX * 0.5);
                int columnZ = (int) Math.floor(z + inZ * 0.5);
                us[n] = x;
                rows[n] = z;
                heights[n] = ground.at(facing.worldBlockX(columnX, columnZ), facing.worldBlockZ(columnX, columnZ));
                n++;
            }
        }
        // Only when every side has zero length, including a shape with no corners.
        if (n == 0) return new double[0];
        // Filled before the ring is closed, so the closing point copies a known height.
        fill(heights, n, seaLevel);
        // close the ring: the page draws points in order and lifts nothing by itself
        us[n] = us[0];
        rows[n] = rows[0];
        heights[n] = heights[0];
        n++;

        double[] points = new double[n * 2];
        for (int i = 0; i < n; i++) {
            points[i * 2] = us[i];
            // Higher ground lifts the point up the page by height times cos; the row moves by sin.
            points[i * 2 + 1] = rows[i] * sin - heights[i] * cos;
        }
        // The closed ring's first and last points coincide, so simplify's first split measures
        // plain distance from the start.
        return simplify(points);
    }

    /** Steps with nothing under them take the ground of the nearer steps that have. */
    private static void fill(float[] heights, int n, float seaLevel) {
        // The first known step, found so the walk below always starts and ends on known ground.
        int first = -1;
        for (int i = 0; i < n; i++) {
            if (!Float.isNaN(heights[i])) { first = i; break; }
        }
        if (first < 0) {
            // no ground known anywhere along the ring
            Arrays.fill(heights, 0, n, seaLevel);
            return;
        }
        int last = first;
        // Goes once round the ring from first. At k == n it comes back to first, which closes the
        // gap that wraps past the end.
        for (int k = 1; k <= n; k++) {
            int i = (first + k) % n;
            if (Float.isNaN(heights[i]) && k < n) continue;
            // the steps between `last` and `i`, each half taking the nearer known height
            int gap = k - (last - first + n) % n - 1;
            for (int g = 1; g <= gap; g++) {
                int at = (last + g) % n;
                heights[at] = g <= (gap + 1) / 2 ? heights[last] : heights[i];
            }
            last = i;
        }
    }

    /** Thins the line, keeping only points that stray more than {@link #TOLERANCE} from it. */
    private static double[] simplify(double[] points) {
        // Ramer–Douglas–Peucker, run with an explicit stack instead of recursion.
        int n = points.length / 2;
        // Two points or fewer are returned as the same array.
        if (n <= 2) return points;
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        // Each split pops one pair and pushes two, and there are at most n - 2 splits, so 2n ints
        // always suffice.
        int[] stack = new int[n * 2];
        int top = 0;
        stack[top++] = 0;
        stack[top++] = n - 1;
        while (top > 0) {
            int b = stack[--top];
            int a = stack[--top];
            double ax = points[a * 2], ay = points[a * 2 + 1];
            double dx = points[b * 2] - ax, dy = points[b * 2 + 1] - ay;
            double length = Math.hypot(dx, dy);
            double worst = -1;
            int far = -1;
            for (int i = a + 1; i < b; i++) {
                double px = points[i * 2] - ax, py = points[i * 2 + 1] - ay;
                // Distance from the line through a and b. When a and b coincide it is the distance
                // from a.
                double off = length == 0 ? Math.hypot(px, py) : Math.abs(px * dy - py * dx) / length;
                if (off > worst) { worst = off; far = i; }
            }
            // far stays -1 when a and b are neighbours.
            if (far < 0 || worst <= TOLERANCE) continue;
            keep[far] = true;
            stack[top++] = a; stack[top++] = far;
            stack[top++] = far; stack[top++] = b;
        }
        int kept = 0;
        for (boolean k : keep) kept += k ? 1 : 0;
        double[] out = new double[kept * 2];
        int o = 0;
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                out[o++] = points[i * 2];
                out[o++] = points[i * 2 + 1];
            }
        }
        return out;
    }

    /** The lines as the file the page reads, with points to a tenth. */
    public static String json(List<Line> lines) {
        StringBuilder json = new StringBuilder("{\"lines\":[");
        for (int l = 0; l < lines.size(); l++) {
            Line line = lines.get(l);
            json.append(l > 0 ? "," : "")
                    .append("{\"dimension\":\"").append(line.dimension().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"")
                    .append(",\"color\":\"#").append(String.format(Locale.ROOT, "%06x", line.color() & 0xFFFFFF)).append("\"")
                    .append(",\"points\":[");
            double[] points = line.points();
            for (int i = 0; i < points.length; i++) {
                if (i > 0) json.append(',');
                // Tenths are formatted from a long, which avoids exponents and locale separators.
                // -1.25 gives -12.5, which rounds to -12 and prints "-1.2"; 3.0 prints "3"; -0.04
                // rounds to 0 and prints "0" with no sign.
                long tenths = Math.round(points[i] * 10);
                // The sign is taken off first, so the division and remainder below work on a
                // non-negative number.
                if (tenths < 0) { json.append('-'); tenths = -tenths; }
                json.append(tenths / 10);
                if (tenths % 10 != 0) json.append('.').append(tenths % 10);
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    /** The server's side: asks ChunkyBorder for the borders now and then and writes the file when they change. */
    static final class Server {

        static final long EVERY_MS = 5_000;

        /**
         * Marks a column whose ground can't be read. The lookup in write tests the same value and
         * turns it into NaN for line to fill.
         */
        private static final short UNKNOWN = Short.MIN_VALUE;
        /**
         * How many blocks below the top solid block the search goes through leaves and logs.
         */
        private static final int TREE_REACH = 48;

        private final MinecraftServer server;
        private final Path folder;

        // the shapes last read, kept to tell whether a redraw is needed
        private Map<String, ChunkyBorder.Shape> shapes = new HashMap<>();
        // the ground under each chunk a border crosses, per dimension
        private final Map<String, Map<Long, short[]>> grounds = new HashMap<>();

        // when the borders were last asked for
        private long asked;

        /**
         * The content last moved into place. A failed write leaves it as it was, so the next call
         * tries again.
         */
        private String written = "";

        Server(MinecraftServer server, Path folder) {
            this.server = server;
            this.folder = folder;
        }

        // borders are only drawn when ChunkyBorder is on the server
        static boolean wanted() {
            return ChunkyBorder.serverInstalled();
        }

        /** Whether the borders differ from the ones last read; asks at most once every {@link #EVERY_MS}. */
        boolean changed(Iterable<String> dimensions) {
            long now = System.currentTimeMillis();
            // asked starts at 0, so the first call always asks.
            if (now - asked < EVERY_MS) return false;
            asked = now;
            CompletableFuture<Map<String, ChunkyBorder.Shape>> look = new CompletableFuture<>();
            // The borders are read on the server thread, and this thread waits at most a second
            // for them.
            server.execute(() -> {
                try {
                    look.complete(ChunkyBorder.serverBorders(dimensions));
                } catch (RuntimeException | LinkageError e) {
                    look.completeExceptionally(e);
                }
            });
            Map<String, ChunkyBorder.Shape> borders;
            try {
                // A timeout or failure answers "unchanged" and keeps the old shapes. asked has
                // already moved, so the next try comes after EVERY_MS.
                borders = look.get(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                return false;
            }
            // A dimension whose border went away shows up only here, as a change in size; the loop
            // looks only at the borders there now.
            boolean changed = borders.size() != shapes.size();
            for (var e : borders.entrySet()) changed |= !e.getValue().same(shapes.get(e.getKey()));
            shapes = borders;
            return changed;
        }

        /**
         * The next write reads this chunk's ground again.
         */
        void forget(String dimension, int chunkX, int chunkZ) {
            var known = grounds.get(dimension);
            if (known != null) known.remove(ChunkSnapshot.key(chunkX, chunkZ));
        }

        /** Writes the file again, if it differs from what already stands. */
        void write(Map<String, WebMap.Dimension> shown, Facing facing, double sin, double cos) {
            List<Line> lines = new ArrayList<>();
            for (var e : shapes.entrySet()) {
                WebMap.Dimension dimension = shown.get(e.getKey());
                // A border in a dimension not shown gets no line, but its shape is still kept for
                // change checks.
                if (dimension == null) continue;
                ServerLevel level = dimension.level();
                Map<Long, short[]> known = grounds.computeIfAbsent(e.getKey(), k -> new HashMap<>());
                // An array, so the lambda can set it.
                boolean[] read = {false};
                // under a ceiling no ground is known; elsewhere each chunk's ground is read once and kept
                Ground ground = level.dimensionType().hasCeiling() ? (x, z) -> Float.NaN : (x, z) -> {
                    // >> 4 floors, so negative blocks go the right way: x = -1 is chunk -1, local
                    // column 15. The index matches groundOf's column = x + 16 * z.
                    short[] chunk = known.computeIfAbsent(ChunkSnapshot.key(x >> 4, z >> 4), k -> {
                        read[0] = true;
                        return groundOf(level, dimension.savedChunk(x >> 4, z >> 4));
                    });
                    short height = chunk[((z & 15) << 4) | (x & 15)];
                    return height == Short.MIN_VALUE ? Float.NaN : height;
                };
                lines.add(new Line(e.getKey(), 0x20A0FF, line(e.getValue(), facing, sin, cos, ground, level.getSeaLevel())));
                // let go of the saved chunks read for this line
                if (read[0]) dimension.forgetSavedChunks();
            }
            // Cached ground is dropped for dimensions that no longer have a border.
            grounds.keySet().retainAll(shapes.keySet());

            String json = json(lines);
            // The same content is written again only if the file has gone.
            if (json.equals(written) && Files.isRegularFile(folder.resolve(FILE))) return;
            Path file = folder.resolve(FILE);
            Path part = folder.resolve(FILE + ".part");
            try {
                // Written beside the file and moved over it, so the page never reads half a file.
                // A failed move is logged and retried on the next write.
                Files.writeString(part, json, StandardCharsets.UTF_8);
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                written = json;
            } catch (IOException e) {
                Selvevel.LOGGER.warn("Couldn't write the web map's {}", FILE, e);
            }
        }

        /**
         * Each column's ground: the height above the first block at or below the top solid one that
         * isn't air, leaves or a log, looked for down to {@link #TREE_REACH} blocks; above the top
         * solid block when none is found. All {@link #UNKNOWN} when the chunk can't be read.
         */
        private static short[] groundOf(ServerLevel level, @Nullable SavedChunk chunk) {
            // 16 by 16 columns, indexed x + 16 * z.
            short[] ground = new short[256];
            Arrays.fill(ground, UNKNOWN);
            // An unfinished chunk, one with an odd solid array, or one without states, gives all
            // UNKNOWN.
            if (chunk == null || !chunk.finished() || chunk.solid().length != ground.length
                    || chunk.states() == null) return ground;
            int minSection = level.getMinSectionY();
            int minY = level.getMinY();
            @Nullable PalettedContainer<BlockState>[] states = chunk.states();
            for (int column = 0; column < ground.length; column++) {
                int x = column & 15;
                int z = column >> 4;
                int top = chunk.solid()[column];
                int y = top;
                // A missing section is passed over like air.
                for (; y >= Math.max(minY, top - TREE_REACH); y--) {
                    int section = (y >> 4) - minSection;
                    PalettedContainer<BlockState> blocks = section >= 0 && section < states.length ? states[section] : null;
                    if (blocks == null) continue;
                    BlockState state = blocks.get(x, y & 15, z);
                    if (!state.isAir() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)) break;
                }
                // One above the block found. Example: top 70, leaves down to 66, dirt at 65 gives
                // 66. If the whole reach is air, leaves or logs, it gives 71.
                ground[column] = (short) ((y < Math.max(minY, top - TREE_REACH) ? top : y) + 1);
            }
            return ground;
        }

        /** Removes a border file left in the folder. */
        static void deleteOld(Path folder) {
            try {
                Files.deleteIfExists(folder.resolve(FILE));
            } catch (IOException e) {
                Selvevel.LOGGER.warn("Couldn't delete the web map's old {}", FILE, e);
            }
        }
    }
}
