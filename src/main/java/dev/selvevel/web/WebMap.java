package dev.selvevel.web;

import dev.selvevel.Facing;
import dev.selvevel.Projection;
import dev.selvevel.Selvevel;
import dev.selvevel.bake.JarModels;
import dev.selvevel.bake.Looks;
import dev.selvevel.bake.TableLooks;
import dev.selvevel.bake.TileBaker;
import dev.selvevel.bake.TileKey;
import dev.selvevel.bake.VanillaTable;
import dev.selvevel.data.SavedChunk;
import dev.selvevel.data.SavedChunkSource;
import dev.selvevel.render.MapLevel;
import dev.selvevel.share.ShareServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * The server's web map: draws the saved world into a pyramid of JPEG tiles in a folder, with the
 * page, {@code map.json} and the markers beside them, and serves the folder with the live players
 * and claims on its own web server. Set up in {@link WebSettings#FILE}; one map per running server.
 * <p>
 * Tiles are drawn on a thread of their own from the region files, whenever a chunk was saved after
 * the tile showing it was written, and the overview levels are shrunk from the tiles below them.
 * Drawing needs the table of block looks shipped with the mod; without it only players, claims and
 * markers are shown.
 */
public final class WebMap {
    /** How often the save is looked through for chunks saved since they were drawn. */
    private static final long SCAN_MS = 60_000;
    /** How long to wait while the server is behind on its ticks. */
    private static final long BUSY_MS = 1_000;
    /** The overview levels built above the full-detail tiles. */
    private static final int LEVELS = 8;
    /** The tile size in map units. */
    private static final int UNITS = 128;

    private static volatile @Nullable WebMap running;

    /** One shown dimension: its level, its save, and the folder its tiles go in. */
    static final class Dimension {
        private final ServerLevel level;
        final String id;
        final Path folder;
        private final ServerSave save;
        private final SavedChunkSource source;

        private Dimension(ServerLevel level, Path web) {
            this.level = level;
            this.id = level.dimension().identifier().toString();
            this.folder = web.resolve(id.replace(':', '_').replace('/', '_'));
            this.save = ServerSave.of(level);
            int roof = level.dimensionType().hasCeiling()
                    ? level.getMinY() + level.dimensionType().logicalHeight() : Integer.MIN_VALUE;
            // Nothing is live here: every chunk comes from the save.
            var none = new MapLevel(level.getMinY(), level.getMaxY() + 1, roof, null);
            this.source = new SavedChunkSource(none.world(), save, -1);
        }

        ServerLevel level() {
            return level;
        }

        /** A chunk as saved, or null when it isn't there or can't be read. */
        @Nullable SavedChunk savedChunk(int chunkX, int chunkZ) {
            return save.read(chunkX, chunkZ);
        }

        /** Lets go of the saved chunks read so far. */
        void forgetSavedChunks() {
            source.clear();
        }
    }

    private final MinecraftServer server;
    private final WebSettings settings;
    private final Path folder;
    private final Path mods;
    private final Map<String, Dimension> shown = new LinkedHashMap<>();
    final WebMarkers markers;
    private final @Nullable WebPlayers players;
    private final @Nullable WebClaims claims;
    private final WebBorder.@Nullable Server border;
    private @Nullable WebServer http;
    private final Thread drawer;
    private final Facing facing;
    private final double sin, cos;
    private volatile boolean stopping;
    private volatile boolean redraw;
    private volatile String doing = "starting";
    private volatile int drawn;
    /** The server's own block looks and the mods' jars they read, made by the drawing thread. */
    private @Nullable Looks looks;
    private volatile @Nullable JarModels jars;

    private WebMap(MinecraftServer server, WebSettings settings, Path folder, Path mods) {
        this.server = server;
        this.settings = settings;
        this.folder = folder;
        this.mods = mods;
        this.facing = Projection.facing();
        this.sin = Projection.sin();
        this.cos = Projection.cos();
        var locks = ShareServer.locks(server);
        for (ServerLevel level : server.getAllLevels()) {
            // Dimensions the server turned the map off in are left out, and the Nether while cave
            // maps are off or fogged.
            if (!ShareServer.mapOff(level) && !(level.dimension() == Level.NETHER
                    && (!locks.caveMapsAllowed() || locks.caveFogOfWar()))) {
                var dimension = new Dimension(level, folder);
                shown.put(dimension.id, dimension);
            }
        }
        this.markers = new WebMarkers(server.getWorldPath(LevelResource.ROOT).resolve(WebMarkers.STORE), folder);
        this.players = settings.players() && locks.radarAllowed() ? new WebPlayers(server, this::hidden) : null;
        this.claims = settings.claims() ? WebClaims.of(server, this::hidden) : null;
        this.border = WebBorder.Server.wanted() ? new WebBorder.Server(server, folder) : null;
        this.drawer = new Thread(() -> {
            try {
                run();
            } finally {
                release();
            }
        }, "Selvevel web map");
        this.drawer.setDaemon(true);
        this.drawer.setPriority(Thread.MIN_PRIORITY);
    }

    /** The running web map, or null when it is off. */
    public static @Nullable WebMap get() {
        return running;
    }

    /**
     * The server started: reads the settings from {@code configFolder} and, when the web map is
     * on, starts it. {@code modsFolder} holds the mods' jars; the tiles are drawn with the server's
     * own block looks, which take the colours of the mods' blocks from those jars.
     */
    public static void started(MinecraftServer server, Path configFolder, Path modsFolder) {
        stopped();
        var settings = WebSettings.load(configFolder);
        if (!settings.enabled()) return;
        Path folder = settings.folder() != null ? settings.folder()
                : server.getWorldPath(LevelResource.ROOT).resolve("selvevel-web");
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            Selvevel.LOGGER.warn("The web map can't use its folder {}", folder, e);
            return;
        }
        var map = new WebMap(server, settings, folder, modsFolder);
        map.start();
        running = map;
    }

    /** The server is stopping: so does the web map. */
    public static void stopped() {
        var map = running;
        running = null;
        if (map != null) map.stop();
    }

    private void start() {
        writePage();
        if (claims == null) WebClaims.deleteOldFile(folder);
        if (border == null) WebBorder.Server.deleteOld(folder);
        markers.publish(this::leftOut);
        if (settings.port() > 0) {
            var claims = this.claims;
            var players = this.players;
            http = WebServer.start(folder, settings.address(), settings.port(),
                    // Only the shown dimensions' folders are served.
                    name -> shown.values().stream().noneMatch(d -> d.folder.getFileName().toString().equalsIgnoreCase(name)),
                    players == null ? null : players::json,
                    claims == null ? null : claims::answer,
                    markers::published);
        }
        if (players != null) players.start();
        if (claims != null) claims.start();
        drawer.start();
        Selvevel.LOGGER.info("Selvevel's web map: {}", status());
    }

    private void stop() {
        stopping = true;
        drawer.interrupt();
        if (http != null) http.stop();
        if (players != null) players.stop();
        if (claims != null) claims.stop();
    }

    /** Closes the saves and the jars once the drawing thread is done with them. */
    private void release() {
        for (var dimension : shown.values()) dimension.save.close();
        var jars = this.jars;
        if (jars != null) jars.close();
    }

    /** Whether the page leaves this dimension out. */
    public boolean leftOut(String dimension) {
        return !shown.containsKey(dimension);
    }

    private boolean hidden(ServerLevel level) {
        return leftOut(level.dimension().identifier().toString());
    }

    /** Draws every tile again, whether or not its chunks changed. */
    public void redrawAll() {
        redraw = true;
        drawer.interrupt();
    }

    /** One line on what the map is doing and where it is seen. */
    public String status() {
        var http = this.http;
        String where = http != null ? "served on port " + http.port()
                : settings.port() > 0 ? "its web server couldn't start; files in " + folder
                : "files in " + folder;
        return doing + ", " + drawn + " tiles drawn since the start, " + shown.size() + " dimensions, " + where;
    }

    // Drawing.

    private void run() {
        while (!stopping) {
            try {
                var table = VanillaTable.shipped();
                if (this.looks == null && table != null) this.looks = new TableLooks(table, jars = JarModels.of(mods));
                var looks = this.looks;
                if (looks == null) {
                    doing = "waiting for block colours to draw with";
                } else {
                    boolean all = redraw;
                    redraw = false;
                    for (var dimension : shown.values()) {
                        if (stopping) return;
                        draw(dimension, looks, all);
                    }
                    doing = "up to date";
                }
                writeMapJson();
                if (border != null && border.changed(shown.keySet())) border.write(shown, facing, sin, cos);
                Thread.sleep(SCAN_MS);
            } catch (InterruptedException e) {
                // A redraw was asked for, or the map is stopping; the loop decides which.
            } catch (IOException | RuntimeException e) {
                Selvevel.LOGGER.warn("The web map couldn't draw", e);
                doing = "stopped by an error: " + e;
                try {
                    Thread.sleep(SCAN_MS);
                } catch (InterruptedException ignored) {
                    // Back to the loop.
                }
            }
        }
    }

    /** Draws the tiles of one dimension whose chunks were saved after the tile was written. */
    private void draw(Dimension dimension, Looks looks, boolean all) throws IOException, InterruptedException {
        doing = "drawing " + dimension.id;
        // The newest save time, in seconds, of the chunks each tile shows.
        Map<TileKey, Integer> newest = new HashMap<>();
        for (var region : dimension.save.scan().entrySet()) {
            int regionX = (int) (region.getKey() >> 32), regionZ = (int) (long) region.getKey();
            int[] times = region.getValue();
            for (int i = 0; i < times.length; i++) {
                if (times[i] == 0) continue;
                int chunkX = regionX * 32 + (i & 31), chunkZ = regionZ * 32 + (i >> 5);
                for (TileKey key : tilesShowing(dimension, chunkX, chunkZ)) newest.merge(key, times[i], Math::max);
            }
        }
        Set<TileKey> changed = new HashSet<>();
        for (var tile : newest.entrySet()) {
            if (stopping) return;
            TileKey key = tile.getKey();
            Path file = WebTiles.file(dimension.folder, 0, key.tileU(), key.tileV());
            if (!all && Files.exists(file) && Files.getLastModifiedTime(file).toMillis() / 1000 >= tile.getValue()) continue;
            while (dimension.save.serverBehind() && !stopping) Thread.sleep(BUSY_MS);
            int[][] mips = TileBaker.bake(key, dimension.source, looks, null, false).mips();
            // An interrupt (a redraw, or the stop) cuts the reads short: no tile from them, and no misses kept.
            if (Thread.interrupted()) {
                dimension.forgetSavedChunks();
                throw new InterruptedException();
            }
            if (mips != null) {
                WebTiles.write(file, mips[0]);
                drawn++;
            }
            changed.add(key);
        }
        dimension.forgetSavedChunks();
        // Each level above is shrunk from the four tiles below it.
        for (int lod = 1; lod < LEVELS && !changed.isEmpty(); lod++) {
            Set<TileKey> parents = new HashSet<>();
            for (TileKey key : changed) parents.add(key.parent());
            for (TileKey parent : parents) {
                Path[] children = new Path[4];
                for (int c = 0; c < 4; c++) {
                    children[c] = WebTiles.file(dimension.folder, lod - 1, parent.tileU() * 2 + (c & 1), parent.tileV() * 2 + (c >> 1));
                }
                WebTiles.shrink(WebTiles.file(dimension.folder, lod, parent.tileU(), parent.tileV()), children);
            }
            changed = parents;
        }
    }

    /** The full-detail surface tiles a chunk can show in, from its floor to its top. */
    private List<TileKey> tilesShowing(Dimension dimension, int chunkX, int chunkZ) {
        int top = dimension.save.top(chunkX, chunkZ);
        int high = top == Integer.MIN_VALUE ? dimension.level.getMaxY() : top;
        int low = dimension.level.getMinY();
        double u0 = Double.MAX_VALUE, u1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (int corner = 0; corner < 4; corner++) {
            double x = chunkX * 16 + (corner & 1) * 16, z = chunkZ * 16 + (corner >> 1) * 16;
            u0 = Math.min(u0, facing.x(x, z));
            u1 = Math.max(u1, facing.x(x, z));
            z0 = Math.min(z0, facing.z(x, z));
            z1 = Math.max(z1, facing.z(x, z));
        }
        // Height lifts a block up the map, so the top is seen highest and the floor lowest.
        double v0 = z0 * sin - high * cos, v1 = z1 * sin - low * cos;
        List<TileKey> keys = new ArrayList<>();
        for (int u = Math.floorDiv((int) Math.floor(u0), UNITS); u <= Math.floorDiv((int) Math.ceil(u1) - 1, UNITS); u++) {
            for (int v = Math.floorDiv((int) Math.floor(v0), UNITS); v <= Math.floorDiv((int) Math.ceil(v1) - 1, UNITS); v++) {
                keys.add(new TileKey(Integer.MIN_VALUE, u, v, 0));
            }
        }
        return keys;
    }

    // The page and its files.

    /** Copies the page out of the mod into the folder. */
    private void writePage() {
        try (InputStream in = WebMap.class.getResourceAsStream("/selvevel/web/index.html")) {
            if (in == null) {
                Selvevel.LOGGER.warn("The web map's page is missing from the mod");
                return;
            }
            write(folder.resolve("index.html"), in.readAllBytes());
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't write the web map's page into {}", folder, e);
        }
    }

    /** Writes {@code map.json}: the projection, and each dimension's tiles with their times. */
    private void writeMapJson() throws IOException {
        var json = new StringBuilder();
        json.append("{\"tileUnits\":").append(UNITS)
                .append(",\"tilePixels\":").append(WebTiles.SIZE)
                .append(String.format(Locale.ROOT, ",\"sin\":%.6f,\"cos\":%.6f", sin, cos))
                .append(String.format(Locale.ROOT, ",\"background\":\"#%06x\"", WebTiles.BACKGROUND))
                .append(",\"updated\":").append(System.currentTimeMillis())
                .append(",\"live\":false")
                .append(",\"facing\":").append(facing.turns)
                .append(",\"players\":").append(players != null)
                .append(",\"claims\":").append(claims != null)
                .append(",\"markers\":").append(markers.published())
                .append(",\"border\":").append(border != null)
                .append(",\"dimensions\":[");
        boolean first = true;
        for (var dimension : shown.values()) {
            json.append(first ? "" : ",").append("{\"id\":\"").append(WebClaims.escape(dimension.id))
                    .append("\",\"folder\":\"").append(WebClaims.escape(dimension.folder.getFileName().toString()))
                    .append("\",").append(tiles(dimension.folder)).append('}');
            first = false;
        }
        json.append("]}");
        write(folder.resolve("map.json"), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The tiles on disk, level by level, as flat u, v, time triples. */
    private static String tiles(Path dimension) throws IOException {
        var levels = new StringBuilder();
        int count = 0;
        for (int lod = 0; lod < LEVELS; lod++) {
            var level = new StringBuilder();
            Path zoom = dimension.resolve(Integer.toString(lod));
            if (Files.isDirectory(zoom)) {
                try (Stream<Path> files = Files.list(zoom)) {
                    for (Path file : files.toList()) {
                        String name = file.getFileName().toString();
                        int split = name.indexOf('_', 1);
                        if (!name.endsWith(".jpg") || split < 0) continue;
                        try {
                            int u = Integer.parseInt(name.substring(0, split));
                            int v = Integer.parseInt(name.substring(split + 1, name.length() - 4));
                            if (level.length() > 0) level.append(',');
                            level.append(u).append(',').append(v).append(',')
                                    .append(Files.getLastModifiedTime(file).toMillis() / 1000);
                        } catch (NumberFormatException | IOException e) {
                            // Not a tile, or gone meanwhile.
                        }
                    }
                }
            }
            if (level.length() == 0) break;
            levels.append(lod > 0 ? "," : "").append('[').append(level).append(']');
            count++;
        }
        return "\"zoomLevels\":" + count + ",\"versions\":true,\"tiles\":[" + levels + "]";
    }

    /** Writes through a sibling part file moved into place, so a reader never sees half of it. */
    private static void write(Path file, byte[] bytes) throws IOException {
        Path part = file.resolveSibling(file.getFileName() + ".part");
        Files.write(part, bytes);
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
