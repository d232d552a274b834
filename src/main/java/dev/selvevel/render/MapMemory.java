package dev.selvevel.render;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.Projection;
import dev.selvevel.bake.Mipmaps;
import dev.selvevel.bake.TileKey;
import dev.selvevel.data.TileLabel;
import dev.selvevel.data.TileStore;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/// The map tiles another folder of the same world already drew, shown under the current view and
/// turned into its facing.
public final class MapMemory {

    /// The file naming the folder whose tiles are remembered.
    private static final String NOTE = "redraw-from";

    /// The file holding when the world was left, in seconds.
    static final String LEFT = "left-at";

    private static final int EDGE = 512;

    /// The side of a tile's coverage grid: one byte for each SHRINK x SHRINK block of pixels.
    private static final int KNOWN_EDGE = 128;
    private static final int SHRINK = 4;

    private static final int MAX_TILES = 64;

    /// Tiles drawn this recently are not evicted.
    private static final long IN_USE_MS = 1_000;

    private static final int UPLOADS_PER_FRAME = 4;
    private static final int MAX_LOADING = 8;
    private static final int MAX_KNOWN = 768;
    private static final int MAX_KNOWN_LOADING = 16;

    private static final int KEY_EDGE = 64;
    private static final int FIT_Y = 64;

    /**
     * One shared thread for every memory, so its tasks run in the order given; daemon so it never
     * keeps the program alive.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(
            task -> {
                Thread thread = new Thread(task, "selvevel-map-memory");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });

    private final TileStore store;
    private final double sin;
    private final double cos;
    private final Facing facing;
    private final int quarterTurns;

    private static final class Entry {
        /// `null` when the disk had nothing for the tile.
        final @Nullable MapTexture texture;
        long drawnMs;

        Entry(@Nullable MapTexture texture) {
            this.texture = texture;
        }
    }

    /// The mips come turned into the current facing; `known` stays in the file's own.
    private record Loaded(TileKey key, int @Nullable [] @Nullable [] mips, byte @Nullable [] known) {
    }

    /// The saved tiles of one level.
    private record Listed(int lod, Set<TileKey> keys) {
    }

    /**
     * Access order, so iteration runs from least to most recently touched; the get in draw
     * refreshes a tile, and evict walks from the front.
     */
    private final LinkedHashMap<TileKey, Entry> tiles = new LinkedHashMap<>(16, 0.75f, true);
    private final Set<TileKey> loading = new HashSet<>();
    private final ConcurrentLinkedQueue<Loaded> loaded = new ConcurrentLinkedQueue<>();
    /// How much of each tile the saved pictures cover, least recently used first.
    private final LinkedHashMap<TileKey, byte[]> knownTiles = new LinkedHashMap<>(16, 0.75f, true);
    private final Set<TileKey> knownLoading = new HashSet<>();
    private final ConcurrentLinkedQueue<Loaded> knownLoaded = new ConcurrentLinkedQueue<>();
    private final Map<Integer, Set<TileKey>> savedTiles = new HashMap<>();
    private final Set<Integer> listing = new HashSet<>();
    private final ConcurrentLinkedQueue<Listed> listed = new ConcurrentLinkedQueue<>();
    /// Tiles the store reports written, so their level is listed again.
    private final ConcurrentLinkedQueue<TileKey> made = new ConcurrentLinkedQueue<>();
    /// The last tile asked, since neighbouring cells mostly share one.
    private @Nullable TileKey lastKnownKey;
    private byte @Nullable [] lastKnown;
    /// Reused keys, one slot per tile position modulo 64 on each axis, so cells don't make a key each.
    private final @Nullable TileKey[] knownKeys = new TileKey[64 * 64];
    /// Reused for the converted point in [#known].
    private final double[] knownPoint = new double[2];

    /// Bumped whenever anything shown changes.
    private long version;

    private long shown;
    /**
     * Read by the loader thread, which then stops reading from the store.
     */
    private volatile boolean closed;

    private MapMemory(Path folder, TileLabel label) {
        this.store = new TileStore(folder);
        // The store may report from another thread, so reports only go into a queue, handled in
        // takeLoaded.
        this.store.onOverviewChanged(made::add);
        double pitch = Math.toRadians(label.pitch());
        this.sin = Math.sin(pitch);
        this.cos = Math.cos(pitch);
        this.facing = label.facing();
        // The difference of the two facings in quarter turns; floorMod keeps it in 0 to 3 even
        // when the difference is negative, e.g. 1 - 3 gives 2.
        this.quarterTurns = Math.floorMod(Projection.facing().turns - label.facing().turns, 4);
    }

    /// The memory of a folder beside this one; null when there is none.
    static @Nullable MapMemory open(Path folder, boolean remember) {
        String from = note(folder);
        //A note naming a folder that is gone is no note.
        if (from != null && !Files.isDirectory(folder.resolveSibling(from))) {
            from = null;
        }
        // Only when there is no usable note and no tiles of its own; with remember the choice is
        // written so later openings reuse it.
        if (from == null && !hasTiles(folder)) {
            from = fullestBeside(folder);
            if (from != null && remember) {
                try {
                    Files.createDirectories(folder);
                    Files.writeString(folder.resolve(NOTE), from, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    Selvevel.LOGGER.warn("Couldn't note what {} remembers", folder, e);
                }
            }
        }
        TileLabel label = from == null ? null : TileLabel.parse(from);
        // A name that does not parse, or a folder gone since, gives no memory.
        return label == null || !Files.isDirectory(folder.resolveSibling(from)) ? null
                : new MapMemory(folder.resolveSibling(from), label);
    }

    /// Notes when the world was left, unless a note is already there.
    static void noteLeft(Path folder) {
        try {
            // An existing note is kept, so the first leaving wins.
            if (!Files.isDirectory(folder) || Files.exists(folder.resolve(LEFT))) {
                return;
            }
            Files.writeString(folder.resolve(LEFT), Long.toString(System.currentTimeMillis() / 1_000),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't note leaving {}", folder, e);
        }
    }

    /// The folder beside this one that this one can show and that holds the most `.omt` tiles.
    private static @Nullable String fullestBeside(Path folder) {
        TileLabel replay = TileLabel.parse(folder.getFileName().toString());
        Path saves = folder.getParent();
        if (replay == null || saves == null || !Files.isDirectory(saves)) {
            return null;
        }
        String best = null;
        long most = 0;
        try (Stream<Path> beside = Files.list(saves)) {
            for (Path candidate : beside.toList()) {
                String name = candidate.getFileName().toString();
                TileLabel map = TileLabel.parse(name);
                // Itself and folders it cannot show count 0 and, with most starting at 0, are
                // never chosen; on a tie the first one listed stays.
                long count = map == null || !replay.canShow(map) || candidate.equals(folder) ? 0
                        : tileCount(candidate);
                if (count > most) {
                    most = count;
                    best = name;
                }
            }
        } catch (IOException | UncheckedIOException e) {
            Selvevel.LOGGER.warn("Couldn't look beside {}", folder, e);
        }
        return best;
    }

    private static @Nullable String note(Path folder) {
        try {
            return Files.isRegularFile(folder.resolve(NOTE))
                    ? Files.readString(folder.resolve(NOTE), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't read what {} remembers", folder, e);
            return null;
        }
    }

    private static boolean hasTiles(Path folder) {
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.anyMatch(file -> file.getFileName().toString().endsWith(".omt"));
        } catch (IOException | UncheckedIOException e) {
            //Unreadable: taken as having tiles.
            return true;
        }
    }

    private static long tileCount(Path folder) {
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".omt"))
                    .count();
        } catch (IOException | UncheckedIOException e) {
            return 0;
        }
    }

    /// Bumped whenever anything shown changes.
    long version() {
        return version;
    }

    public double[] toOldForTests(double u, double v) {
        return toOld(u, v);
    }

    public @Nullable Set<TileKey> savedForTests(int lod) {
        return savedTiles.get(lod);
    }

    public long shownTiles() {
        return shown;
    }

    /// The level from `from` up at which the view covers at most 48 tiles, counting one more on
    /// each side.
    int lod(MapViewport.View view, int from) {
        double seenU = view.minU() + view.width() / view.zoom();
        double seenV = view.minV() + view.height() / view.zoom();
        double[] a = toOld(view.minU(), view.minV());
        double[] b = toOld(seenU, seenV);
        int lod = from;
        // Never above level 11.
        while (lod < 11) {
            // The tile side in old units, e.g. lod 3 gives 1024; the + 2 counts one extra tile on
            // each side.
            double tile = 128.0 * (1 << lod);
            double coversU = Math.abs(a[0] - b[0]) / tile + 2;
            double coversV = Math.abs(a[1] - b[1]) / tile + 2;
            // E.g. an area 3 by 3 tiles wide counts 5 x 5 = 25, within the limit.
            if (coversU * coversV <= 48.0) {
                break;
            }
            lod++;
        }
        return lod;
    }

    /// Draws the remembered tiles under one view, loading the ones not yet loaded.
    void draw(MapCanvas canvas, MapViewport.View view, int tint, int lod, Sampling sampling) {
        long now = System.currentTimeMillis();
        takeLoaded(now);
        // Never below the level asked for.
        lod = lod(view, lod);
        double tile = 128.0 * (1 << lod);
        double seenU = view.minU() + view.width() / view.zoom();
        double seenV = view.minV() + view.height() / view.zoom();
        double[] a = toOld(view.minU(), view.minV());
        double[] b = toOld(seenU, seenV);
        int tu0 = (int) Math.floor(Math.min(a[0], b[0]) / tile);
        int tu1 = (int) Math.floor(Math.max(a[0], b[0]) / tile);
        int tv0 = (int) Math.floor(Math.min(a[1], b[1]) / tile);
        int tv1 = (int) Math.floor(Math.max(a[1], b[1]) / tile);
        Circle circle = view.round() ? Circle.in(view) : null;
        for (int tu = tu0; tu <= tu1; tu++) {
            for (int tv = tv0; tv <= tv1; tv++) {
                TileKey key = new TileKey(Integer.MIN_VALUE, tu, tv, lod);
                Entry entry = tiles.get(key);
                if (entry == null) {
                    load(key);
                }
                //No entry until the disk has answered; an entry without a texture is a hole.
                if (entry == null) {
                    continue;
                }
                // Holes are stamped too, so a hole in view is not evicted and reloaded each frame.
                entry.drawnMs = now;
                if (entry.texture == null) {
                    continue;
                }
                // Corners are converted back one by one; the turn can swap them, hence the min and
                // max below.
                double[] nw = fromOld(tu * tile, tv * tile);
                double[] se = fromOld((tu + 1) * tile, (tv + 1) * tile);
                float left = view.screenX(Math.min(nw[0], se[0]));
                float right = view.screenX(Math.max(nw[0], se[0]));
                float top = view.screenY(Math.min(nw[1], se[1]));
                float bottom = view.screenY(Math.max(nw[1], se[1]));
                if (circle == null) {
                    canvas.rect(entry.texture, sampling, left, top, right, bottom, 0f, 0f, 1f, 1f, tint);
                } else {
                    Circle.Quads visible = circle.clip(left, top, right, bottom, 0f, 0f, 1f, 1f);
                    if (visible != null) {
                        canvas.quad(entry.texture, sampling, visible.corners(), visible.uvs(), tint);
                    }
                }
            }
        }
        evict(now);
    }

    /// How much of the saved tile under a point is covered: 0 to 1, 0 where no tile was saved, and
    /// `NaN` while the disk has not answered yet.
    float known(int lod, double u, double v) {
        double tile = 128.0 * (1 << lod);
        double[] p = knownPoint;
        toOld(u, v, p);
        int tu = (int) Math.floor(p[0] / tile);
        int tv = (int) Math.floor(p[1] / tile);
        // The low six bits of each tile index, which also works for negative indices: tu = -1
        // gives 63.
        int slot = (tv & 0x3f) * 64 + (tu & 0x3f);
        TileKey key = knownKeys[slot];
        if (key == null || key.tileU() != tu || key.tileV() != tv || key.lod() != lod) {
            key = new TileKey(Integer.MIN_VALUE, tu, tv, lod);
            knownKeys[slot] = key;
        }
        byte[] known;
        // Neighbouring points mostly hit the same tile, so the map lookups are skipped; a null
        // lastKnownKey never matches.
        if (key.equals(lastKnownKey)) {
            known = lastKnown;
        } else {
            Set<TileKey> saved = savedTiles.get(lod);
            if (saved == null) {
                return Float.NaN;
            }
            // Listed but not saved: nothing was drawn there.
            if (!saved.contains(key)) {
                return 0f;
            }
            known = knownTiles.get(key);
            if (known == null) {
                return Float.NaN;
            }
            lastKnownKey = key;
            lastKnown = known;
        }
        // Fraction of the tile times 128, clamped to 127 since rounding can reach 1.0; at lod 0 a
        // point 100 units in gives cell 100.
        int px = (int) Math.min(KNOWN_EDGE - 1L, (long) ((p[0] - tu * tile) / tile * KNOWN_EDGE));
        int py = (int) Math.min(KNOWN_EDGE - 1L, (long) ((p[1] - tv * tile) / tile * KNOWN_EDGE));
        return (known[py * KNOWN_EDGE + px] & 0xFF) / 255f;
    }

    /// Loads the coverage of the saved tiles under this area, nearest its middle first. The first
    /// call for a level only lists that level's saved tiles.
    void ask(int lod, double seenLeft, double seenUp, double seenRight, double seenDown) {
        Set<TileKey> saved = savedTiles.get(lod);
        if (saved == null) {
            if (listing.add(lod)) {
                // The listing lands in listed and becomes visible in takeLoaded; listing.add keeps
                // one request per level in flight.
                LOADER.execute(() -> listed.add(new Listed(lod, closed ? Set.of() : store.saved(lod))));
            }
            return;
        }
        double tile = 128.0 * (1 << lod);
        double[] a = toOld(seenLeft, seenUp);
        double[] b = toOld(seenRight, seenDown);
        int tu0 = (int) Math.floor(Math.min(a[0], b[0]) / tile);
        int tu1 = (int) Math.floor(Math.max(a[0], b[0]) / tile);
        int tv0 = (int) Math.floor(Math.min(a[1], b[1]) / tile);
        int tv1 = (int) Math.floor(Math.max(a[1], b[1]) / tile);
        //Too many tiles for one area: asked for nothing.
        if ((long) (tu1 - tu0 + 1) * (tv1 - tv0 + 1) > 384L) {
            return;
        }
        // The middle of the inclusive range: tiles 2 to 5 give 4.0, and tile 2's own middle is
        // 2.5.
        double centerU = (tu0 + tu1 + 1) * 0.5;
        double centerV = (tv0 + tv1 + 1) * 0.5;
        List<TileKey> wanted = new ArrayList<>();
        for (int tu = tu0; tu <= tu1; tu++) {
            for (int tv = tv0; tv <= tv1; tv++) {
                TileKey key = new TileKey(Integer.MIN_VALUE, tu, tv, lod);
                // Tiles already loading for display are skipped, since that load also delivers
                // their coverage.
                if (saved.contains(key) && !knownTiles.containsKey(key) && !knownLoading.contains(key)
                        && !loading.contains(key)) {
                    wanted.add(key);
                }
            }
        }
        wanted.sort(Comparator.comparingDouble(
                key -> Math.hypot(key.tileU() + 0.5 - centerU, key.tileV() + 0.5 - centerV)));
        for (TileKey key : wanted) {
            if (knownLoading.size() >= MAX_KNOWN_LOADING) {
                break;
            }
            knownLoading.add(key);
            LOADER.execute(() -> {
                byte[] shade = null;
                try {
                    int[] pixels = closed ? null : store.read(key);
                    // A saved tile the store now has nothing for counts as fully uncovered; on an
                    // exception shade stays null and nothing is kept, so a later ask tries again.
                    shade = pixels == null ? new byte[KNOWN_EDGE * KNOWN_EDGE] : known(pixels);
                } catch (RuntimeException e) {
                    Selvevel.LOGGER.warn("Couldn't load the remembered tile {}", key, e);
                }
                // Always queued, so the key leaves knownLoading even when reading failed.
                knownLoaded.add(new Loaded(key, null, shade));
            });
        }
    }

    /// Whether a saved tile has anything drawn at the chunk's middle or one of its corners, seen at
    /// the height `brick`.
    boolean showsChunk(int chunkX, int chunkZ, int brick) {
        int firstX = chunkX << 4;
        int firstZ = chunkZ << 4;
        // The middle column and the four corners of the 16 x 16 chunk.
        for (int[] column : new int[][]{{8, 8}, {0, 0}, {15, 0}, {0, 15}, {15, 15}}) {
            double worldX = firstX + column[0] + 0.5;
            double worldZ = firstZ + column[1] + 0.5;
            double u = facing.x(worldX, worldZ);
            // The same projection as toOld, but at the height brick instead of FIT_Y.
            double v = facing.z(worldX, worldZ) * sin - brick * cos;
            TileKey key = new TileKey(Integer.MIN_VALUE, (int) Math.floor(u / 128.0),
                    (int) Math.floor(v / 128.0));
            int[] pixels = store.read(key);
            if (pixels == null) {
                continue;
            }
            // A level-0 tile spans 128 units over 512 pixels, so 4 pixels per unit; clamped to the
            // last pixel.
            int x = (int) Math.min(EDGE - 1L, (long) ((u - key.minU()) * 4.0));
            int y = (int) Math.min(EDGE - 1L, (long) ((v - key.minV()) * 4.0));
            // Any nonzero alpha counts as drawn.
            if (pixels[y * EDGE + x] >>> 24 != 0) {
                return true;
            }
        }
        return false;
    }

    private double[] toOld(double u, double v) {
        double[] old = new double[2];
        toOld(u, v, old);
        return old;
    }

    /// From the current view's coordinates into the remembered tiles', taking the point to be at
    /// height FIT_Y. Filled into `old` rather than returned.
    private void toOld(double u, double v, double[] old) {
        Facing now = Projection.facing();
        double assumed = Projection.zAt(v, FIT_Y);
        double worldX = now.worldX(u, assumed);
        double worldZ = now.worldZ(u, assumed);
        old[0] = facing.x(worldX, worldZ);
        // The projected row: depth times sin, less height times cos.
        old[1] = facing.z(worldX, worldZ) * sin - FIT_Y * cos;
    }

    private double[] fromOld(double oldU, double oldV) {
        // Undoes toOld's second line: oldV = z * sin - FIT_Y * cos, solved for z.
        double assumed = (oldV + FIT_Y * cos) / sin;
        double worldX = facing.worldX(oldU, assumed);
        double worldZ = facing.worldZ(oldU, assumed);
        return new double[]{Projection.u(worldX, worldZ), Projection.v(worldX, FIT_Y, worldZ)};
    }

    private void load(TileKey key) {
        //Bounded in flight.
        if (loading.size() >= MAX_LOADING || !loading.add(key)) {
            return;
        }
        LOADER.execute(() -> {
            int[] @Nullable [] mips = null;
            byte[] known = null;
            try {
                int[] pixels = closed ? null : store.read(key);
                if (pixels != null) {
                    known = known(pixels);
                    // Coverage stays in the file's facing, which known() expects; only the picture
                    // is turned.
                    mips = Mipmaps.build(turned(pixels, quarterTurns), EDGE);
                }
            } catch (RuntimeException e) {
                //An unreadable tile becomes a hole.
                Selvevel.LOGGER.warn("Couldn't load the remembered tile {}", key, e);
            }
            loaded.add(new Loaded(key, mips, known));
        });
    }

    /// The average alpha of each SHRINK x SHRINK block of a tile.
    private static byte[] known(int[] pixels) {
        byte[] known = new byte[KNOWN_EDGE * KNOWN_EDGE];
        for (int group = 0; group < KNOWN_EDGE; group++) {
            for (int square = 0; square < KNOWN_EDGE; square++) {
                int touched = 0;
                for (int y = 0; y < SHRINK; y++) {
                    for (int x = 0; x < SHRINK; x++) {
                        // The top byte as an unsigned alpha, 0 to 255.
                        touched += pixels[(group * SHRINK + y) * EDGE + square * SHRINK + x] >>> 24;
                    }
                }
                // The average fits a byte: all 16 opaque gives 255, stored as -1 and read back
                // with & 0xFF.
                known[group * KNOWN_EDGE + square] = (byte) (touched / (SHRINK * SHRINK));
            }
        }
        return known;
    }

    /// A copy of a tile turned by the given number of quarter turns.
    private static int[] turned(int[] pixels, int quarterTurns) {
        if (quarterTurns == 0) {
            // Even without a turn a copy is returned, as the other cases do.
            return pixels.clone();
        }
        int[] grid = new int[pixels.length];
        int last = EDGE - 1;
        for (int y = 0; y < EDGE; y++) {
            for (int x = 0; x < EDGE; x++) {
                int source = y * EDGE + x;
                int destination = switch (quarterTurns) {
                    // A quarter anticlockwise with y down: the top-right pixel (511, 0) lands at
                    // the top left.
                    case 1 -> (last - x) * EDGE + y;
                    case 2 -> (last - y) * EDGE + last - x;
                    // Three quarters, the reverse of case 1.
                    default -> x * EDGE + last - y;
                };
                grid[destination] = pixels[source];
            }
        }
        return grid;
    }

    private void takeLoaded(long now) {
        //A written tile makes its level's listing stale; a hole kept for it is dropped so it loads again.
        TileKey fresh;
        while ((fresh = made.poll()) != null) {
            int lod = fresh.lod();
            // Both are dropped so the next ask lists the level again; known() answers NaN
            // meanwhile.
            savedTiles.remove(lod);
            listing.remove(lod);
            knownTiles.remove(fresh);
            lastKnownKey = null;
            Entry missing = tiles.get(fresh);
            // Only holes are dropped; a tile that already has a texture stays as it is.
            if (missing != null && missing.texture == null) {
                tiles.remove(fresh);
            }
            version++;
        }
        Listed list;
        while ((list = listed.poll()) != null) {
            savedTiles.put(list.lod(), list.keys());
            version++;
        }
        Loaded done;
        while ((done = knownLoaded.poll()) != null) {
            knownLoading.remove(done.key());
            if (done.known() != null) {
                keepKnown(done.key(), done.known());
            }
        }
        int uploads = 0;
        // Only real uploads count toward the limit; holes are taken without limit once reached.
        while (uploads < UPLOADS_PER_FRAME && (done = loaded.poll()) != null) {
            loading.remove(done.key());
            MapTexture texture = null;
            // After close no texture is made and the tile becomes a hole.
            if (done.mips() != null && !closed) {
                // Six levels, from 512 down to 16 pixels.
                texture = MapTexture.create("selvevel map memory", EDGE, 6);
                for (int level = 0; level < 6; level++) {
                    texture.write(level, 0, 0, EDGE >> level, done.mips()[level]);
                }
                shown++;
                uploads++;
            }
            if (done.known() != null) {
                keepKnown(done.key(), done.known());
            }
            Entry entry = new Entry(texture);
            entry.drawnMs = now;
            tiles.put(done.key(), entry);
            version++;
        }
    }

    private void keepKnown(TileKey key, byte[] known) {
        knownTiles.put(key, known);
        // The cached array may be the one just replaced or one evicted below.
        lastKnownKey = null;
        version++;
        //Drops the least recently used beyond MAX_KNOWN.
        Iterator<TileKey> oldest = knownTiles.keySet().iterator();
        while (knownTiles.size() > MAX_KNOWN && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
    }

    private void evict(long now) {
        Iterator<Map.Entry<TileKey, Entry>> oldest = tiles.entrySet().iterator();
        // Tiles drawn within the last second are skipped, so more than MAX_TILES can stay while in
        // view.
        while (tiles.size() > MAX_TILES && oldest.hasNext()) {
            Entry entry = oldest.next().getValue();
            if (now - entry.drawnMs < IN_USE_MS) {
                continue;
            }
            if (entry.texture != null) {
                entry.texture.close();
            }
            // The texture is closed before the entry goes.
            oldest.remove();
            version++;
        }
    }

    void close() {
        closed = true;
        store.close();
        // Tasks still queued see closed and deliver holes.
        for (Entry entry : tiles.values()) {
            if (entry.texture != null) {
                entry.texture.close();
            }
        }
        tiles.clear();
    }
}
