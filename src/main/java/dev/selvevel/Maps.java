package dev.selvevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selvevel.drawing.DrawingStore;
import dev.selvevel.waypoint.WaypointStore;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The maps this world keeps, dimension by dimension, plus which one is active in each.
 */
public final class Maps {
    /** The main map's id. */
    public static final String MAIN = "";

    /** The longest a map name may be. */
    public static final int MAX_NAME = 32;

    private static final String FILE = "maps.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** One world at a time. */
    private static @Nullable Maps current;

    /** The key of the world this is for. */
    private final String worldKey;
    private final Path file;
    private Saved saved = new Saved();
    /** Rises on every saved change. */
    private int version;

    private static final class Saved {
        /** By dimension id; a missing one uses the main map. */
        Map<String, Dimension> dimensions = new LinkedHashMap<>();
        /** Which way north points on this world's map; {@code null} is north itself. */
        @Nullable String facing;
    }

    private static final class Dimension {
        /** Whichever is live, {@link #MAIN} included. */
        String active = MAIN;
        /** The main map's name, when one was given. */
        @Nullable String mainName;
        /** Whether the main map was deleted. */
        boolean mainDeleted;
        List<Entry> maps = new ArrayList<>();
    }

    private static final class Entry {
        String id = "";
        String name = "";
        /** Milliseconds since the epoch. */
        long created;
    }

    /** One map of a dimension. */
    public record Info(String id, String name, long created, boolean active, Path folder) {}

    private Maps(String worldKey) {
        this.worldKey = worldKey;
        this.file = WorldKey.folder(worldKey).resolve(FILE);
        load();
    }

    /** This world's registry, parsed once and kept for as long as the world is there; {@code null}
     * outside a world. */
    public static @Nullable Maps get() {
        @Nullable String key = WorldKey.current();
        // Outside a world nothing is loaded, and the held registry is left as it was.
        return key == null ? null : of(key);
    }

    /** The registry of the given world, loaded anew when it isn't the one held. */
    public static Maps of(String worldKey) {
        Maps maps = current;
        // Only one registry is held. Asking for a different world replaces it, and a Maps fetched
        // earlier stays usable but is no longer `current`.
        if (maps == null || !maps.worldKey.equals(worldKey)) {
            maps = new Maps(worldKey);
            current = maps;
        }
        return maps;
    }

    /** Drop the held world; the next use loads it afresh. */
    public static void onLeave() {
        current = null;
    }

    /** The key of the world these maps belong to. */
    public String worldKey() {
        return worldKey;
    }

    /** Which way the player chose north to point for this world. */
    public Facing facing() {
        return saved.facing == null ? Facing.NORTH : Facing.of(saved.facing);
    }

    /** Take north's direction; true once kept. Returns false, and changes nothing, when the file
     * can't be written. */
    public boolean facing(Facing facing) {
        String before = GSON.toJson(saved);
        // North is kept as null, which Gson leaves out of the file.
        saved.facing = facing == Facing.NORTH ? null : facing.id();
        return saveOrUndo(before);
    }

    /** The dimensions this world has ever mapped, in the order they were kept. */
    public List<String> dimensions() {
        return List.copyOf(saved.dimensions.keySet());
    }

    /**
     * The dimensions that have a map folder on disk, plus the one being played: the vanilla three
     * first, then the server's in sorted order, then any other recorded ones.
     */
    public List<String> saved(String here, Collection<String> serverLevels) {
        LinkedHashSet<String> known = new LinkedHashSet<>(
                List.of("minecraft:overworld", "minecraft:the_nether",
                        "minecraft:the_end"));
        serverLevels.stream().sorted().forEach(known::add);
        known.addAll(dimensions());
        known.add(here);
        // The dimension being played is always listed, even before any of its tiles exist.
        return known.stream()
                .filter(dimension -> dimension.equals(here)
                        || list(dimension).stream().anyMatch(map -> Files.isDirectory(map.folder())))
                .toList();
    }

    /** How many times this changed; anything snapshotted from it is stale once it has. */
    public int version() {
        return version;
    }

    /** Each dimension's live map, only where it isn't the main one. */
    public Map<String, String> inUse() {
        Map<String, String> out = new LinkedHashMap<>();
        for (var dimension : saved.dimensions.entrySet())
            if (!dimension.getValue().active.isEmpty())
                out.put(dimension.getKey(), dimension.getValue().active);
        return out;
    }

    /** Every map id this world has kept, dimension by dimension: the main one unless deleted, and
     * each other map. */
    public Map<String, List<String>> saved() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (var dimension : saved.dimensions.entrySet()) {
            var ids = new ArrayList<String>();
            // Only dimensions that were recorded appear. A dimension never touched has only its
            // implicit main map.
            if (!dimension.getValue().mainDeleted) ids.add(MAIN);
            for (var entry : dimension.getValue().maps) ids.add(entry.id);
            out.put(dimension.getKey(), ids);
        }
        return out;
    }

    /** The map whose tiles are live on a dimension; the main one when none has been chosen. */
    public String active(String dimension) {
        var saved = this.saved.dimensions.get(dimension);
        // A dimension never recorded has the main map live.
        return saved == null ? MAIN : saved.active;
    }

    /** The id for what a note stores, where null stands for the main map. */
    public static String id(@Nullable String noted) {
        return noted == null ? MAIN : noted;
    }

    /** What a note stores for an id: null for the main map. */
    public static @Nullable String noted(String id) {
        return id.isEmpty() ? null : id;
    }

    /**
     * Where a map's tiles live: the dimension's own folder for the main map, and a sibling tagged
     * with the id for any other.
     */
    public Path tileFolder(String dimension, String id) {
        var folder = WorldKey.key("dim", dimension);
        // For example, id "1a2b3c4d" resolves to the dimension's folder name followed by
        // "-map-1a2b3c4d".
        return WorldKey.folder(worldKey).resolve(id.isEmpty() ? folder : folder + "-map-" + id);
    }

    /** Every map this dimension keeps, the main one first unless it was deleted. */
    public List<Info> list(String dimension) {
        var saved = this.saved.dimensions.get(dimension);
        // An unrecorded dimension still lists its main map, since it can't have been deleted.
        String active = saved == null ? MAIN : saved.active;
        var out = new ArrayList<Info>();
        if (saved == null || !saved.mainDeleted)
            out.add(new Info(MAIN, name(dimension, MAIN), mainCreated(tileFolder(dimension, MAIN)),
                    active.isEmpty(), tileFolder(dimension, MAIN)));
        if (saved != null) for (var entry : saved.maps)
            out.add(new Info(entry.id, entry.name, entry.created, entry.id.equals(active),
                    tileFolder(dimension, entry.id)));
        return out;
    }

    /** Whether this dimension keeps more than one map. */
    public boolean several(String dimension) {
        var saved = this.saved.dimensions.get(dimension);
        // Main kept plus one other map is 2, which is several. Main deleted plus one map is 1,
        // which is not.
        return saved != null && saved.maps.size() + (saved.mainDeleted ? 0 : 1) > 1;
    }

    /** An id's name. The main map uses its given name or else the translated default; an unknown id
     * is named by itself. */
    public String name(String dimension, String id) {
        var saved = this.saved.dimensions.get(dimension);
        if (id.isEmpty())
            return saved == null || saved.mainName == null
                    ? Component.translatable("selvevel.maps.main").getString()
                    : saved.mainName;
        if (saved != null) for (var entry : saved.maps) if (entry.id.equals(id)) return entry.name;
        return id;
    }

    /** Whether a dimension already keeps this name, case blind; one being renamed can keep its own. */
    public boolean taken(String dimension, String name, @Nullable String except) {
        String wanted = name.trim();
        for (var info : list(dimension))
            if (!info.id().equals(except) && info.name().equalsIgnoreCase(wanted)) return true;
        return false;
    }

    /** A free default name for a new map: the first numbered one the dimension doesn't already
     * keep. */
    public String suggestedName(String dimension) {
        // Counting starts one past the maps already kept. With main and two others it tries 3
        // first and climbs past any name in use.
        int n = list(dimension).size() + 1;
        while (true) {
            String candidate = Component.translatable("selvevel.maps.numbered", n).getString();
            if (!taken(dimension, candidate, null)) return candidate;
            n++;
        }
    }

    /** Make a new map with this name and make it active. Null when the name is empty or overhangs
     * MAX_NAME once trimmed, is already taken here, or the registry couldn't be written. */
    public @Nullable String create(String dimension, String name) {
        String trimmed = name.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME || taken(dimension, trimmed, null)) return null;
        // Snapshot first, before computeIfAbsent, so a dimension added only for this map is also
        // taken back out when the save fails.
        String before = GSON.toJson(saved);
        var saved = this.saved.dimensions.computeIfAbsent(dimension, d -> new Dimension());
        var entry = new Entry();
        // A random int gives eight lowercase hex digits, the only form load accepts. Drawing again
        // while a tile folder exists keeps a new map off the tiles a deleted map may have left
        // behind.
        do entry.id = HexFormat.of().toHexDigits(ThreadLocalRandom.current().nextInt());
        while (Files.exists(tileFolder(dimension, entry.id))
                || saved.maps.stream().anyMatch(e -> e.id.equals(entry.id)));
        entry.name = trimmed;
        entry.created = System.currentTimeMillis();
        saved.maps.add(entry);
        saved.active = entry.id;
        // Listeners hear of the change only once the file holds it. On failure the local `saved`
        // points at the discarded state and is not touched again.
        if (!saveOrUndo(before)) return null;
        changed(dimension);
        return entry.id;
    }

    /**
     * Make another map active on this dimension. Switching to the one already active changes
     * nothing. False when the id isn't one the dimension keeps, or the registry couldn't be written.
     */
    public boolean use(String dimension, String id) {
        if (!exists(dimension, id)) return false;
        String before = GSON.toJson(saved);
        var saved = this.saved.dimensions.computeIfAbsent(dimension, d -> new Dimension());
        // The file is written even when the map is unchanged. The version still rises, but nothing
        // is logged or notified.
        boolean changed = !saved.active.equals(id);
        saved.active = id;
        if (!saveOrUndo(before)) return false;
        if (changed) {
            Selvevel.LOGGER.info("{} of {} is now on map {}", dimension, worldKey,
                    id.isEmpty() ? "main" : id);
            changed(dimension);
        }
        return true;
    }

    /** Rename a map. False when the name is empty, too long or taken, the map doesn't exist, or the
     * registry couldn't be written. */
    public boolean rename(String dimension, String id, String name) {
        String trimmed = name.trim();
        // Passing the map's own id lets a rename keep the same name or change only its case.
        if (trimmed.isEmpty() || trimmed.length() > MAX_NAME || taken(dimension, trimmed, id)
                || !exists(dimension, id)) return false;
        String before = GSON.toJson(saved);
        var saved = this.saved.dimensions.computeIfAbsent(dimension, d -> new Dimension());
        if (id.isEmpty()) saved.mainName = trimmed;
        else saved.maps.stream().filter(e -> e.id.equals(id)).forEach(e -> e.name = trimmed);
        // A rename does not notify the session, waypoints or drawings, because the tile folder
        // depends on the id and not on the name.
        return saveOrUndo(before);
    }

    /** Delete a map along with its waypoints, drawings and tile folder; false when there is none,
     * it's the active one, or the registry couldn't be written. */
    public boolean delete(String dimension, String id) {
        var saved = this.saved.dimensions.get(dimension);
        // The active map can never be deleted, so a dimension always keeps a live map. A main map
        // already deleted fails here because exists no longer lists it.
        if (saved == null || saved.active.equals(id) || !exists(dimension, id)) return false;
        String before = GSON.toJson(this.saved);
        if (id.isEmpty()) saved.mainDeleted = true;
        else saved.maps.removeIf(e -> e.id.equals(id));
        // The registry is written first. Waypoints, drawings and tiles go only once the map is
        // gone from the file, and a folder left partly deleted still counts as a deletion.
        if (!saveOrUndo(before)) return false;
        WaypointStore.mapDeleted(worldKey, dimension, id);
        DrawingStore.mapDeleted(worldKey, dimension, id);
        var folder = tileFolder(dimension, id);
        try {
            deleteTree(folder);
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't delete all of the map in {}", folder, e);
        }
        return true;
    }

    private boolean exists(String dimension, String id) {
        return list(dimension).stream().anyMatch(info -> info.id().equals(id));
    }

    /** Let the map session, waypoints and drawings notice, but only for the world being played. */
    private void changed(String dimension) {
        // A registry loaded through of() for another world is changed on disk without telling the
        // running session.
        if (!worldKey.equals(WorldKey.current())) return;
        MapSession.mapChanged(dimension);
        WaypointStore.mapChanged(dimension);
        DrawingStore.mapChanged(dimension);
    }

    /** When the main map's folder was made; 0 when it's missing or unreadable. */
    private static long mainCreated(Path folder) {
        try {
            return Files.isDirectory(folder)
                    ? Files.readAttributes(folder, BasicFileAttributes.class).creationTime().toMillis()
                    : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Remove a map's folder and everything inside it. */
    private static void deleteTree(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (var paths = Files.walk(folder)) {
            // Reverse order puts every path before its parent directory, so each folder is already
            // empty when it is deleted.
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    /** Bytes under a directory, tolerating anything disappearing mid-walk. */
    public static long size(Path folder) {
        if (!Files.isDirectory(folder)) return 0;
        try (var paths = Files.walk(folder)) {
            // A file that vanishes counts as 0 bytes. A failure while walking the tree itself
            // turns the whole result into 0.
            return paths.filter(p -> Files.isRegularFile(p))
                    .mapToLong(path -> {
                        try {
                            return Files.size(path);
                        } catch (IOException e) {
                            return 0;
                        }
                    }).sum();
        } catch (IOException | UncheckedIOException e) {
            return 0;
        }
    }

    /** A size in binary units: whole KB, then MB with one decimal below 100, then GB. */
    public static String readableSize(long bytes) {
        // 1 << 20 is 1,048,576. 500 bytes rounds to 0 KB and shows as 1 KB. 52,428,800 bytes is
        // "50.0 MB", 157,286,400 is "150 MB", and 2,147,483,648 is "2.0 GB".
        if (bytes < 1 << 20) return Math.max(1, Math.round(bytes / 1024.0)) + " KB";
        double mb = bytes / (double) (1 << 20);
        if (mb < 1024) return String.format(Locale.ROOT, mb < 100 ? "%.1f MB" : "%.0f MB", mb);
        return String.format(Locale.ROOT, "%.1f GB", mb / 1024);
    }

    private void load() {
        // With no file every dimension uses its main map, and nothing is written until the first
        // change.
        if (!Files.isRegularFile(file)) return;
        boolean damaged = false;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            JsonElement dimensions = root.isJsonObject() ? root.getAsJsonObject().get("dimensions") : null;
            if (dimensions == null || !dimensions.isJsonObject()) {
                damaged = true;
                dimensions = new JsonObject();
            }
            JsonElement facing = root.isJsonObject() ? root.getAsJsonObject().get("facing") : null;
            // Any primitive is taken as text, so a number or boolean becomes its string form.
            if (facing != null && facing.isJsonPrimitive()) saved.facing = facing.getAsString();
            for (var dimension : dimensions.getAsJsonObject().entrySet()) {
                Dimension in;
                try {
                    in = GSON.fromJson(dimension.getValue(), Dimension.class);
                } catch (RuntimeException e) {
                    // One unreadable dimension shouldn't cost the others their maps.
                    damaged = true;
                    Selvevel.LOGGER.warn("Skipping the maps of {} in {}, which couldn't be read",
                            dimension.getKey(), file, e);
                    continue;
                }
                // A dimension stored as JSON null is skipped without marking the file damaged.
                if (in == null) continue;
                var clean = new Dimension();
                // A blank main name is dropped, so name() falls back to the translated default.
                clean.mainName = in.mainName == null || in.mainName.isBlank() ? null : in.mainName.trim();
                clean.mainDeleted = in.mainDeleted;
                if (in.maps != null) for (var entry : in.maps) {
                    // Only named entries with lowercase hex ids, so an edited file can't point a
                    // folder elsewhere; the first of a repeated id wins.
                    if (entry == null || entry.id == null || entry.id.isEmpty()
                            || !entry.id.matches("[0-9a-f]+")
                            || entry.name == null || entry.name.isBlank()
                            || clean.maps.stream().anyMatch(e -> e.id.equals(entry.id))) continue;
                    entry.name = entry.name.trim();
                    clean.maps.add(entry);
                }
                // A missing active field means the main map.
                String noted = in.active == null ? MAIN : in.active;
                // An active map that's gone falls back to the first kept map when the main one was
                // deleted, otherwise to the main map.
                boolean known = noted.isEmpty()
                        ? !clean.mainDeleted
                        : clean.maps.stream().anyMatch(e -> e.id.equals(noted));
                String active = noted;
                if (!known) {
                    active = clean.mainDeleted && !clean.maps.isEmpty() ? clean.maps.get(0).id : MAIN;
                    // With nothing else left, the main map comes back.
                    if (active.isEmpty()) clean.mainDeleted = false;
                }
                clean.active = active;
                saved.dimensions.put(dimension.getKey(), clean);
            }
        } catch (Exception e) {
            // Fall back to each dimension's main map; the copy below keeps the file from being
            // lost to the next save.
            damaged = true;
            Selvevel.LOGGER.error(
                    "Couldn't read this world's maps from {}; using each dimension's main map", file, e);
        }
        if (damaged) {
            // The timestamp keeps each damaged copy apart. Files.copy does not overwrite, so a
            // clash only logs an error.
            var backup = file.resolveSibling(FILE + ".unreadable-" + System.currentTimeMillis());
            try {
                Files.copy(file, backup);
                Selvevel.LOGGER.warn("Kept a copy of the unreadable maps file at {}", backup);
            } catch (IOException e) {
                Selvevel.LOGGER.error("Couldn't back up {}", file, e);
            }
        }
    }

    /** Save, or roll back to the state before the edit when saving fails. */
    private boolean saveOrUndo(String before) {
        if (save()) {
            version++;
            return true;
        }
        // Restores the whole registry from the JSON snapshot taken before the edit, so a failed
        // write leaves memory matching the file. The version is not raised. Any Dimension a caller
        // still holds belongs to the discarded state.
        saved = GSON.fromJson(before, Saved.class);
        return false;
    }

    private boolean save() {
        try {
            Files.createDirectories(file.getParent());
            // Writing to a temporary sibling and moving it into place means a failed write never
            // truncates the existing file. A filesystem that refuses the atomic move makes the
            // save fail.
            Path temp = file.resolveSibling(FILE + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(saved, writer);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            return true;
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.error("Couldn't save this world's maps to {}", file, e);
            return false;
        }
    }
}
