package dev.selvevel.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import dev.selvevel.Selvevel;
import dev.selvevel.Maps;
import dev.selvevel.Settings;
import dev.selvevel.WorldKey;
import dev.selvevel.api.EditResult;
import dev.selvevel.api.MapId;
import dev.selvevel.api.WaypointBatch;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.dimension.DimensionType;

import org.jspecify.annotations.Nullable;

/**
 * The waypoints of a world: read when the store is made, written back whenever they change.
 *
 * <p>Written to a temp file that is then moved into place, so a crash costs the last change rather than the file.
 *
 * <p>The waypoints on each dimension's active map are in {@link #waypoints}; the rest wait in
 * {@link #elsewhere} until their map is active again.
 */
public final class WaypointStore {
    public static final int DEATHS_KEPT = 3;

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            // UUIDs are written as plain strings.
            .registerTypeAdapter(UUID.class, new TypeAdapter<UUID>() {
                @Override public void write(JsonWriter out, UUID value) throws IOException {
                    out.value(value.toString());
                }
                @Override public UUID read(JsonReader in) throws IOException {
                    // A non-string id throws here. load catches it per waypoint, so only that pin
                    // is lost.
                    return UUID.fromString(in.nextString());
                }
            })
            .create();

    /** A store for the given world, not kept as the current one. */
    public static WaypointStore open(String worldKey) {
        return new WaypointStore(worldKey);
    }

    private static @Nullable WaypointStore current;

    /** How many times the waypoints and the folders were written successfully. */
    private static int saves;
    private static int folderSaves;

    /** Which world these waypoints are for. */
    private final String worldKey;
    private final Path file;
    /** The waypoints on each dimension's active map. */
    private final List<Waypoint> waypoints = new ArrayList<>();
    /** Waypoints on maps that aren't active - still saved along with the rest. */
    private final List<Waypoint> elsewhere = new ArrayList<>();

    /** Groupings and the order to show them in. Not waypoints.json - pins themselves only carry a folder name. */
    private final Path foldersFile;
    private Folders folders = new Folders();

    /** Dimensions showing another dimension's waypoints, scaled. Not saved. */
    private final Set<ShownIn> shownIn = new LinkedHashSet<>();
    /** Coordinate scales by dimension. */
    private final Map<String, Double> scales = new HashMap<>();
    /** The scaled copies made last time for each dimension, keyed by identity so they can be reused. */
    private final Map<String, Map<Waypoint, Waypoint>> copies = new HashMap<>();
    private final WaypointSnapshots snapshots = new WaypointSnapshots(this);
    /** Bumped on every change. */
    private int revision;
    /** Write the folders file on the next save - folders can be made without anything else changing. */
    private boolean foldersOwed;
    /** The folder key that waystones are listed under. */
    public static final String WAYSTONES_KEY = "waystones";

    /** {@code in} showing the waypoints of {@code from}. */
    private record ShownIn(String in, String from) {}

    /** How the list is presented - folders, what's hidden and the sort order. */
    private static final class Folders {
        List<String> custom = new ArrayList<>();
        /** Keys of whatever stopped being shown - dimensions, custom folders, waystones. */
        Set<String> hidden = new LinkedHashSet<>();
        /** See {@link WaypointSort#named}. */
        @Nullable String sort;
        boolean sortReversed;
    }

    private WaypointStore(String worldKey) {
        this.worldKey = worldKey;
        this.file = WorldKey.folder(worldKey).resolve("waypoints.json");
        this.foldersFile = WorldKey.folder(worldKey).resolve("folders.json");
        // Folders are read apart from the pins, so a broken folders file leaves the pins loaded.
        load();
        loadFolders();
    }

    /** Null when no world is loaded. */
    public static @Nullable WaypointStore get() {
        String key = WorldKey.current();
        if (key == null) return null;
        // Another world's key replaces the store with a fresh one read from disk, and the old one
        // is dropped.
        if (current == null || !current.worldKey.equals(key)) current = new WaypointStore(key);
        return current;
    }

    /** Forget the world, so the next one reloads rather than inheriting its pins. */
    public static void onLeave() {
        // get() then makes a fresh store for whatever world comes next, even the same one.
        current = null;
    }

    /** The current store, without loading one. */
    public static @Nullable WaypointStore peek() {
        return current;
    }

    public static int saves() {
        return saves;
    }

    public static int folderSaves() {
        return folderSaves;
    }

    public String worldKey() {
        return worldKey;
    }

    /** Changes with every edit to the waypoints. */
    public int revision() {
        return revision;
    }

    /** Whether this exact waypoint is held here. Deleted portal markers don't count. */
    public boolean holds(Waypoint waypoint) {
        // This checks identity, not equality, so a copy with the same id is not held.
        if (waypoint.kind.isPortal() && waypoint.deleted) return false;
        for (Waypoint each : waypoints) if (each == waypoint) return true;
        for (Waypoint each : elsewhere) if (each == waypoint) return true;
        return false;
    }

    public static MapId mapId(String id) {
        return WaypointSnapshots.mapId(id);
    }

    /**
     * The active map in {@code dimension} just changed: drop its temporary waypoints and swap the rest
     * between the active and inactive lists.
     */
    public static void mapChanged(String dimension) {
        WaypointStore store = current;
        if (store == null) return;

        String active = Maps.of(store.worldKey).active(dimension);
        // Temporary pins are dropped before the swap, so they are never parked in elsewhere. No
        // save follows, because the written set (every pin but temporaries) is the same before and
        // after.
        store.waypoints.removeIf(w -> w.dimension.equals(dimension) && w.kind == Waypoint.Kind.TEMPORARY);

        // Both lists are collected with toList before either list is edited, so the removals below
        // don't disturb the filters.
        List<Waypoint> leaving = store.waypoints.stream()
                .filter(w -> w.dimension.equals(dimension) && !Maps.id(w.map).equals(active)).toList();
        List<Waypoint> coming = store.elsewhere.stream()
                .filter(w -> w.dimension.equals(dimension) && Maps.id(w.map).equals(active)).toList();
        store.waypoints.removeAll(leaving);
        store.elsewhere.removeAll(coming);
        store.elsewhere.addAll(leaving);
        store.waypoints.addAll(coming);
        store.committed();
    }

    /** Drops the waypoints of a deleted map in {@code worldKey}, loading its store if it isn't the current one. */
    public static void mapDeleted(String worldKey, String dimension, String map) {
        WaypointStore store = current != null && current.worldKey.equals(worldKey)
                ? current : new WaypointStore(worldKey);
        // Only the inactive list is searched. Nothing is written or bumped when no pin matched.
        if (store.elsewhere.removeIf(w -> w.dimension.equals(dimension) && Maps.id(w.map).equals(map))) {
            store.save();
            store.committed();
        }
    }

    /** The waypoints on one map, not counting temporary or hidden ones. */
    public int count(String dimension, String map) {
        int count = 0;
        for (List<Waypoint> list : List.of(waypoints, elsewhere)) {
            for (Waypoint waypoint : list) {
                if (waypoint.dimension.equals(dimension) && Maps.id(waypoint.map).equals(map)
                        && waypoint.kind != Waypoint.Kind.TEMPORARY && !hidden(waypoint)) count++;
            }
        }
        return count;
    }

    /** Deleted portal markers, and every portal marker while they're turned off. */
    private static boolean hidden(Waypoint waypoint) {
        return waypoint.kind.isPortal() && (waypoint.deleted || !Settings.get().portalMarkers);
    }

    /** The waypoints on the active maps, temporary ones included, hidden ones left out. */
    public List<Waypoint> all() {
        return waypoints.stream().filter(w -> !hidden(w)).toList();
    }

    /** Every waypoint on any map that isn't temporary or hidden. */
    public List<Waypoint> kept() {
        return everyWaypoint().stream()
                .filter(w -> w.kind != Waypoint.Kind.TEMPORARY && !hidden(w)).toList();
    }

    /** The active waypoints in one dimension, hidden ones included. */
    List<Waypoint> withHidden(String dimension) {
        return waypoints.stream().filter(w -> w.dimension.equals(dimension)).toList();
    }

    /** The waypoints to draw in one dimension: yours on it, plus the waystones in it. */
    public List<Waypoint> in(String dimension) {
        List<Waypoint> out = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint.dimension.equals(dimension) && !hidden(waypoint)) out.add(waypoint);
        }
        for (Waypoint waystone : Waystones.in(dimension)) {
            out.add(withVisibility(waystone));
        }
        return out;
    }

    /** {@link #in}, and everything shown here from other dimensions - the same pins, scaled. */
    public List<Waypoint> shownIn(String dimension) {
        List<Waypoint> out = in(dimension);
        addShownIn(dimension, out);
        return out;
    }

    /** {@link #shownIn}, starting from {@code own} rather than {@link #in}. */
    public List<Waypoint> shownIn(String dimension, List<Waypoint> own) {
        List<Waypoint> out = new ArrayList<>(own);
        addShownIn(dimension, out);
        return out;
    }

    /** Copies repositioned by the ratio of the two dimensions' coordinate scales. */
    private void addShownIn(String dimension, List<Waypoint> out) {
        double scale = coordinateScale(dimension);
        // Last round's copies are passed to scaled so the same objects can be reused. Copies for
        // pins no longer shown drop out, because made replaces the whole entry.
        Map<Waypoint, Waypoint> previous = copies.getOrDefault(dimension, Map.of());
        Map<Waypoint, Waypoint> made = new IdentityHashMap<>();
        for (ShownIn pair : shownIn) {
            if (!pair.in().equals(dimension)) continue;
            // This is the ratio of this dimension's scale to the source's. Shown in a dimension of
            // scale 1 from one of scale 8, the divider is 0.125.
            double divider = scale / coordinateScale(pair.from());
            // Pins come from in(), not shownIn(). A dimension shown elsewhere brings only its own
            // pins and waystones, never what it shows itself.
            for (Waypoint waypoint : in(pair.from())) {
                Waypoint copy = waypoint.scaled(divider, previous.get(waypoint));
                made.put(waypoint, copy);
                out.add(copy);
            }
        }
        // An empty entry is removed rather than kept, so a dimension that stops showing others
        // holds no old copies.
        if (made.isEmpty()) copies.remove(dimension);
        else copies.put(dimension, made);
    }

    public boolean showsIn(String in, String from) {
        // Records compare by value, so a fresh ShownIn finds the stored one.
        return shownIn.contains(new ShownIn(in, from));
    }

    public void setShownIn(String in, String from, boolean shown) {
        if (shown) shownIn.add(new ShownIn(in, from));
        else shownIn.remove(new ShownIn(in, from));
    }

    /** The dimension's coordinate scale. */
    public double coordinateScale(String dimension) {
        Minecraft mc = Minecraft.getInstance();
        // The level you're in is read directly.
        if (mc.level != null && mc.level.dimension().identifier().toString().equals(dimension)) {
            double scale = mc.level.dimensionType().coordinateScale();
            scales.put(dimension, scale);
            return scale;
        }
        Double known = scales.get(dimension);
        // Cached, fallback included, so an unknown dimension isn't looked up again.
        if (known == null) {
            known = lookUpScale(mc, dimension);
            scales.put(dimension, known);
        }
        return known;
    }

    private static double lookUpScale(Minecraft mc, String dimension) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.dimension().identifier().toString().equals(dimension)) {
                    return level.dimensionType().coordinateScale();
                }
            }
        }
        // Otherwise the client's registry of dimension types.
        if (mc.level != null) {
            Registry<DimensionType> types = mc.level.registryAccess().lookupOrThrow(Registries.DIMENSION_TYPE);
            for (Map.Entry<ResourceKey<DimensionType>, DimensionType> type : types.entrySet()) {
                if (type.getKey().identifier().toString().equals(dimension)) {
                    return type.getValue().coordinateScale();
                }
            }
        }
        // Unknown dimensions use plain coordinates.
        return 1.0;
    }

    /** Every waystone, with its visibility. */
    public List<Waypoint> waystones() {
        List<Waypoint> out = new ArrayList<>();
        for (Waypoint waystone : Waystones.all()) out.add(withVisibility(waystone));
        return out;
    }

    /** A waystone's visibility is kept by key among the hidden folder keys. */
    private Waypoint withVisibility(Waypoint waystone) {
        // This sets visible on the object handed over by Waystones, recomputed each time it's
        // listed here.
        waystone.visible = !folders.hidden.contains(waystoneKey(waystone.id));
        return waystone;
    }

    /** Waystones keep their visibility as a hidden key; other waypoints on themselves. */
    public void setVisible(Waypoint waypoint, boolean visible) {
        waypoint.visible = visible;
        // A waystone writes only folders.json, and only when the key actually changed. Other pins
        // write waypoints.json.
        if (waypoint.kind == Waypoint.Kind.WAYSTONE) setFolderHidden(waystoneKey(waypoint.id), !visible);
        else { save(); committed(); }
    }

    public static String dimensionKey(String dimension) {
        return "dim:" + dimension;
    }

    private static String waystoneKey(UUID id) {
        return "waystone:" + id;
    }

    public static String customKey(String name) {
        return "folder:" + name;
    }

    /** The list a pin sits in - a waystone always lives in {@link #WAYSTONES_KEY}. */
    public String folderKey(Waypoint waypoint) {
        if (waypoint.kind == Waypoint.Kind.WAYSTONE) return WAYSTONES_KEY;
        String folder = folderName(waypoint.folder);
        return folder != null ? customKey(folder) : dimensionKey(waypoint.dimension);
    }

    /** Alphabetical, ignoring case, whatever order they were created in. */
    public List<String> customFolders() {
        List<String> sorted = new ArrayList<>(folders.custom);
        sorted.sort(Comparator
                .comparing((String name) -> name.toLowerCase(Locale.ROOT))
                .thenComparing(Comparator.naturalOrder()));
        return List.copyOf(sorted);
    }

    /**
     * The spelling stored for {@code name}, so a pin filed under "long walk" and one under "Long Walk" share
     * a folder. Null if there's no such folder.
     */
    public @Nullable String folderName(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        // Stored names are trimmed, so the query is trimmed too before comparing.
        for (String folder : folders.custom) if (folder.equalsIgnoreCase(name.trim())) return folder;
        return null;
    }

    public boolean addFolder(String name) {
        String trimmed = name.trim();
        if (trimmed.isEmpty() || folderName(trimmed) != null) return false;
        folders.custom.add(trimmed);
        saveFolders();
        committed();
        return true;
    }

    /** The pins and their visibility keys follow. False if it can't be renamed. */
    public boolean renameFolder(String old, String name) {
        String trimmed = name.trim();
        int index = folders.custom.indexOf(old);
        String clash = folderName(trimmed);
        // A clash with old itself is allowed, so a change of case alone, "long walk" to "Long
        // Walk", goes through. old must match the stored spelling exactly.
        if (index < 0 || trimmed.isEmpty() || (clash != null && !clash.equals(old))) return false;
        for (Waypoint waypoint : everyWaypoint()) {
            // The comparison goes through folderName, so pins filed under any case of the old name
            // follow.
            if (old.equals(folderName(waypoint.folder))) waypoint.folder = trimmed;
        }
        folders.custom.set(index, trimmed);
        // The hidden key moves only if the old folder was hidden.
        if (folders.hidden.remove(customKey(old))) folders.hidden.add(customKey(trimmed));
        saveFolders();
        save();
        committed();
        return true;
    }

    /** Its pins stay and become unfiled. */
    public void deleteFolder(String name) {
        if (!folders.custom.contains(name)) return;
        for (Waypoint waypoint : everyWaypoint()) {
            // An empty folder means unfiled, and folderName gives null for it.
            if (name.equals(folderName(waypoint.folder))) waypoint.folder = "";
        }
        folders.custom.remove(name);
        folders.hidden.remove(customKey(name));
        saveFolders();
        save();
        committed();
    }

    public boolean folderHidden(String key) {
        return folders.hidden.contains(key);
    }

    public void setFolderHidden(String key, boolean hidden) {
        if (hidden ? folders.hidden.add(key) : folders.hidden.remove(key)) {
            saveFolders();
            committed();
        }
    }

    /** The list's order and direction - per world like its folders, and never touching waypoints.json. */
    public WaypointSort sort() {
        return WaypointSort.named(folders.sort);
    }

    public boolean sortReversed() {
        return folders.sortReversed;
    }

    public void setSort(WaypointSort sort, boolean reversed) {
        // An unchanged sort skips the write. Sort changes don't bump the revision.
        if (sort == sort() && reversed == folders.sortReversed) return;
        folders.sort = sort.name();
        folders.sortReversed = reversed;
        saveFolders();
    }

    /** Visible itself and not in a hidden folder. */
    public boolean shown(Waypoint waypoint) {
        return waypoint.visible && !folderHidden(folderKey(waypoint));
    }

    /** {@link #shown} through the current store, or the pin's own visibility when there's none. */
    public static boolean isShown(Waypoint waypoint) {
        WaypointStore store = get();
        return store == null ? waypoint.visible : store.shown(waypoint);
    }

    /** Its surfaces ∩ its folder's visibility. */
    public boolean shownOn(Waypoint waypoint, Waypoint.Surface surface) {
        return waypoint.showsOn(surface) && shown(waypoint);
    }

    public static boolean isShownOn(Waypoint waypoint, Waypoint.Surface surface) {
        return waypoint.showsOn(surface) && isShown(waypoint);
    }

    /** Portal markers are drawn in the world only when the setting allows it. */
    public static boolean inWorld(Waypoint waypoint) {
        return !waypoint.kind.isPortal() || Settings.get().portalMarkersInWorld;
    }

    /** Within the distance limit, if there is one - deaths, temporary points and beds are always near. */
    public static boolean isNear(Waypoint waypoint, Entity player) {
        int limit = Settings.get().waypointDistance;
        // A limit of zero or less means there is no limit.
        if (limit > 0 && waypoint.kind != Waypoint.Kind.DEATH && waypoint.kind != Waypoint.Kind.TEMPORARY
                && waypoint.kind != Waypoint.Kind.BED) {
            return waypoint.distanceTo(player.getX(), player.getY(), player.getZ()) <= limit;
        }
        return true;
    }

    /** Deaths are capped at {@link #DEATHS_KEPT}, the oldest going first. */
    public void add(Waypoint waypoint) {
        // The map is set before the pin is listed, so it is filed under the active map of its
        // dimension.
        onMapInUse(waypoint);
        waypoints.add(waypoint);
        if (waypoint.kind == Waypoint.Kind.DEATH) {
            List<Waypoint> deaths = new ArrayList<>(
                    waypoints.stream().filter(w -> w.kind == Waypoint.Kind.DEATH).toList());
            deaths.sort(Comparator.comparingLong(w -> w.created));
            // Only deaths in the active list are counted. With 5 deaths the loop runs for i = 0
            // and 1, removing the two oldest. With 3 or fewer it doesn't run.
            for (int i = 0; i < deaths.size() - DEATHS_KEPT; i++) waypoints.remove(deaths.get(i));
        }
        save();
        committed();
    }

    /** Added as one, with a single save. */
    public void addAll(List<Waypoint> added) {
        if (added.isEmpty()) return;
        added.forEach(this::onMapInUse);
        waypoints.addAll(added);
        save();
        committed();
    }

    /** Files the waypoint under its dimension's active map. */
    void onMapInUse(Waypoint waypoint) {
        waypoint.map = Maps.noted(Maps.of(worldKey).active(waypoint.dimension));
    }

    private List<Waypoint> everyWaypoint() {
        List<Waypoint> all = new ArrayList<>(waypoints);
        all.addAll(elsewhere);
        return all;
    }

    public void remove(Waypoint waypoint) {
        // Portal markers are only marked deleted.
        if (waypoint.kind.isPortal()) {
            // The marker stays in the list and in the file. From then on, hidden() and holds()
            // leave it out.
            waypoint.deleted = true;
            save();
            committed();
        } else forget(waypoint);
    }

    /** Removes the waypoint outright. */
    void forget(Waypoint waypoint) {
        // Only the active list is touched, so a pin in elsewhere stays.
        waypoints.remove(waypoint);
        save();
        committed();
    }

    /** Write them back - call after anything else edits a waypoint in place. */
    public void changed() {
        save();
        committed();
    }

    /** Every change to the list bumps the revision. */
    private void committed() {
        revision++;
    }

    /** The active waypoints plus the waystones. */
    List<Waypoint> listed() {
        List<Waypoint> out = new ArrayList<>(all());
        out.addAll(waystones());
        return out;
    }

    WaypointSnapshots snapshots() {
        return snapshots;
    }

    /** What other mods see of the waypoints. */
    public List<dev.selvevel.api.Waypoint> published() {
        // The snapshots are refreshed before every read.
        snapshots.refresh();
        return snapshots.all();
    }

    /** One published waypoint by id. */
    public Optional<dev.selvevel.api.Waypoint> published(UUID id) {
        snapshots.refresh();
        return snapshots.get(id);
    }

    /** See {@link WaypointSnapshots}. */
    public long publishedRevision() {
        snapshots.refresh();
        return snapshots.revision();
    }

    public static EditResult notApplied() {
        return WaypointEdits.NOT_APPLIED;
    }

    /** Applies a batch of edits, with one write at the end. */
    public EditResult apply(String by, WaypointBatch batch) {
        WaypointEdits.Applied applied = WaypointEdits.apply(this, by, batch);
        // Nothing changed, so there is no write and no revision bump, and the result is reported
        // as saved.
        if (!applied.changed()) return applied.result(true);
        // useFolder can add folders without writing them, so they are owed to the save below. The
        // or keeps an earlier owed flag from being cleared here.
        foldersOwed |= applied.madeFolders();
        boolean saved = save();
        committed();
        return applied.result(saved);
    }

    /** Every id in use, waystones included. */
    Set<UUID> ids() {
        Set<UUID> ids = new HashSet<>();
        for (Waypoint waypoint : waypoints) ids.add(waypoint.id);
        for (Waypoint waypoint : elsewhere) ids.add(waypoint.id);
        for (Waypoint waystone : Waystones.all()) ids.add(waystone.id);
        return ids;
    }

    /**
     * Neither this nor removeEdited saves or bumps the revision. apply does both once for the
     * whole batch.
     */
    void addEdited(Waypoint waypoint) {
        onMapInUse(waypoint);
        waypoints.add(waypoint);
    }

    void removeEdited(Waypoint waypoint) {
        waypoints.remove(waypoint);
    }

    /**
     * Spelt the way the folder is stored - so "long walk" and "Long Walk" are one folder, as {@link #addFolder}
     * has it. Reports whether a folder had to be made.
     */
    boolean useFolder(Waypoint waypoint) {
        // A blank folder means unfiled and isn't looked up.
        if (waypoint.folder.isBlank()) return false;
        boolean made = false;
        String spelled = folderName(waypoint.folder);
        if (spelled == null) {
            spelled = waypoint.folder.trim();
            folders.custom.add(spelled);
            made = true;
        }
        waypoint.folder = spelled;
        return made;
    }

    // region Persistence

    /** Waypoints on the active maps go in {@link #waypoints}, the rest in {@link #elsewhere}. */
    private void load() {
        // A missing file just means no waypoints, and no backup is made.
        if (!Files.isRegularFile(file)) return;
        boolean damaged = false;
        Maps maps = Maps.of(worldKey);

        // A bad waypoint loses itself, not the rest - and a damaged file is backed up.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // A root that isn't an array loads nothing and is still backed up.
            if (!root.isJsonArray()) { damaged = true; }
            else for (JsonElement element : root.getAsJsonArray()) {
                try {
                    Waypoint waypoint = normalise(GSON.fromJson(element, Waypoint.class));
                    // normalise gives null for a pin with no dimension, which counts as damage
                    // just like an unreadable one.
                    if (waypoint == null) { damaged = true; }
                    else (Maps.id(waypoint.map).equals(maps.active(waypoint.dimension)) ? waypoints : elsewhere)
                            .add(waypoint);
                } catch (RuntimeException e) {
                    damaged = true;
                    Selvevel.LOGGER.warn("Skipping a waypoint in {} that couldn't be read: {}", file, element, e);
                }
            }
        } catch (Exception e) {
            damaged = true;
            Selvevel.LOGGER.error("Couldn't read waypoints from {}", file, e);
        }
        if (damaged) {
            // The file is left in place, and the next save overwrites it with only the readable
            // pins, so the copy is taken now. The timestamp keeps repeated backups apart. If the
            // name exists anyway, the copy fails and is only logged.
            Path backup = file.resolveSibling("waypoints.json.unreadable-" + System.currentTimeMillis());
            try {
                Files.copy(file, backup);
                Selvevel.LOGGER.warn("Kept a copy of the unreadable waypoints file at {}", backup);
            } catch (IOException e) {
                Selvevel.LOGGER.error("Couldn't back up {}", file, e);
            }
        }
    }

    /** Fills in missing fields; null when there's no dimension. */
    private static @Nullable Waypoint normalise(@Nullable Waypoint waypoint) {
        if (waypoint == null || waypoint.dimension == null) return null;
        // A pin without an id gets a fresh one on each load until it is saved with one.
        if (waypoint.id == null) waypoint.id = UUID.randomUUID();
        if (waypoint.name == null || waypoint.name.isBlank()) waypoint.name = "Waypoint";
        if (waypoint.initials == null) waypoint.initials = "";
        if (waypoint.icon == null) waypoint.icon = "";
        if (waypoint.kind == null) waypoint.kind = Waypoint.Kind.MANUAL;
        if (waypoint.folder == null) waypoint.folder = "";
        // An empty map name reads as null.
        if (waypoint.map != null && waypoint.map.isEmpty()) waypoint.map = null;
        waypoint.normaliseShownOn();
        return waypoint;
    }

    /** A missing or broken file costs the folders, never the pins. */
    private void loadFolders() {
        if (!Files.isRegularFile(foldersFile)) return;
        try (Reader reader = Files.newBufferedReader(foldersFile, StandardCharsets.UTF_8)) {
            Folders read = GSON.fromJson(reader, Folders.class);
            if (read == null) return;
            // Blank names and names differing only in case from an earlier one are dropped.
            Folders clean = new Folders();
            // Among names differing only in case, the first spelling wins. Hidden keys are kept as
            // they are, even for folders dropped here.
            if (read.custom != null) for (String name : read.custom) {
                if (name != null && !name.isBlank()
                        && clean.custom.stream().noneMatch(n -> n.equalsIgnoreCase(name.trim()))) {
                    clean.custom.add(name.trim());
                }
            }
            if (read.hidden != null) clean.hidden.addAll(read.hidden);
            clean.sort = read.sort;
            clean.sortReversed = read.sortReversed;
            folders = clean;
        } catch (Exception e) {
            Selvevel.LOGGER.error("Couldn't read waypoint folders from {}", foldersFile, e);
        }
    }

    private boolean saveFolders() {
        try {
            Files.createDirectories(foldersFile.getParent());
            Path temp = foldersFile.resolveSibling("folders.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(folders, writer);
            }
            // Where the file system can't move atomically, this throws and the write counts as
            // failed.
            Files.move(temp, foldersFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            folderSaves++;
            // This clears the debt that save() checks, whichever path called this.
            foldersOwed = false;
            return true;
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.error("Couldn't save waypoint folders to {}", foldersFile, e);
            // Tried again on the next save.
            foldersOwed = true;
            return false;
        }
    }

    /** Writes the folders too when they're owed; true only if every write succeeded. */
    private boolean save() {
        // When nothing is owed this counts as success without touching folders.json. When owed, a
        // failure leaves foldersOwed set for the next save.
        boolean folders = !foldersOwed || saveFolders();
        // saveWaypoints runs first in this expression, so waypoints.json is written even when the
        // folders write failed. Swapping the operands would skip the waypoints whenever the
        // folders write fails.
        return saveWaypoints() && folders;
    }

    /** Temporary waypoints aren't written. False on failure. */
    private boolean saveWaypoints() {
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling("waypoints.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                // Both lists are written, so pins on inactive maps survive, while temporaries
                // never reach the file.
                GSON.toJson(everyWaypoint().stream().filter(w -> w.kind != Waypoint.Kind.TEMPORARY).toList(), writer);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            saves++;
            return true;
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.error("Couldn't save waypoints to {}", file, e);
            return false;
        }
    }

    // endregion
}
