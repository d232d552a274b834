package dev.selvevel.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.selvevel.Selvevel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * The web map's markers: kept in the {@link #STORE} file, and published into
 * the web folder as {@link #FILE} for the page, leaving out the dimensions
 * that aren't shown. One name names one marker, matched without case.
 */
final class WebMarkers {
    /** The file the page reads, in the web folder. */
    static final String FILE = "markers.json";
    /** The file the markers are kept in; never served. */
    static final String STORE = "selvevel-web-markers.json";
    /** The most markers kept. */
    static final int MOST = 500;
    /** The longest marker name. */
    static final int LONGEST_NAME = 48;

    /** One marker. {@code name} is its key, matched without case: a second
     *  marker with the same name replaces the first. */
    record Marker(String name, String dimension, int x, int y, int z) {}

    private final Path store;
    private final Path folder;
    private final List<Marker> markers = new ArrayList<>();
    /** The store couldn't be read at start, so nothing was kept; see
     *  {@link #writable()}. */
    private boolean unreadable;
    /** Whether the last publish wrote {@link #FILE}. */
    private volatile boolean published;

    /** Reads the markers kept in {@code store}, if it's there. */
    WebMarkers(Path store, Path folder) {
        this.store = store;
        this.folder = folder;
        // No store yet: the list starts empty and stays writable.
        if (Files.isRegularFile(store)) {
            try {
                var json = JsonParser.parseString(Files.readString(store, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // A missing "markers" array or field, or a value of the wrong kind, throws a
                // RuntimeException and lands in the catch below.
                for (var element : json.getAsJsonArray("markers")) {
                    var marker = element.getAsJsonObject();
                    markers.add(new Marker(marker.get("name").getAsString(),
                            marker.get("dimension").getAsString(), marker.get("x").getAsInt(),
                            marker.get("y").getAsInt(), marker.get("z").getAsInt()));
                }
            } catch (IOException | RuntimeException e) {
                Selvevel.LOGGER.warn("Couldn't read the web map's markers in {}; it stays as it is, and the page shows none until it's mended", store, e);
                // Markers read before the failure are dropped, so nothing from a half-read store
                // is kept.
                markers.clear();
                // From here writable() is false for the rest of this object's life.
                unreadable = true;
            }
        }
    }

    boolean published() {
        return published;
    }

    /** Every marker. */
    synchronized List<Marker> all() {
        return List.copyOf(markers);
    }

    /** False when the store couldn't be read at start, so it isn't written
     *  over. */
    synchronized boolean writable() {
        return !unreadable;
    }

    /** The marker with this name, whatever its case. */
    synchronized @Nullable Marker named(String name) {
        for (var marker : markers) {
            if (marker.name().equalsIgnoreCase(name)) {
                return marker;
            }
        }
        return null;
    }

    /** Replaces any marker of the same name, saves and publishes. Rolls the
     *  change back and returns false when the store can't be written. */
    synchronized boolean put(Marker marker, Predicate<String> leftOut) {
        // The copy is what saved() restores if the store can't be written.
        var before = List.copyOf(markers);
        // Case-blind, so "Home" replaces "home" and at most one marker per name is kept.
        markers.removeIf(m -> m.name().equalsIgnoreCase(marker.name()));
        markers.add(marker);
        return saved(before, leftOut);
    }

    /** Removes this very marker, saves and publishes. Rolls the change back
     *  and returns false when the store can't be written. */
    synchronized boolean remove(Marker marker, Predicate<String> leftOut) {
        var before = List.copyOf(markers);
        // Record equality: the name with its case, the dimension and all three coordinates must
        // match. Otherwise nothing changes, and the store is still written.
        markers.remove(marker);
        return saved(before, leftOut);
    }

    /**
     * Called holding the lock. The store is written first and only a saved change is published. A
     * failed publish still returns true, since the change is kept.
     */
    private boolean saved(List<Marker> before, Predicate<String> leftOut) {
        try {
            write(store, markers);
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't save the web map's markers in {}", store, e);
            markers.clear();
            markers.addAll(before);
            return false;
        }
        publish(leftOut);
        return true;
    }

    /** Writes the markers of every dimension not left out into the web
     *  folder as {@link #FILE}. When that fails, the file from before is
     *  deleted if it can be, so the page shows no markers rather than stale
     *  ones. */
    synchronized void publish(Predicate<String> leftOut) {
        // leftOut is true for a dimension to hide. Its markers stay in the store and are only kept
        // out of FILE.
        var shown = markers.stream().filter(marker -> !leftOut.test(marker.dimension())).toList();
        var file = folder.resolve(FILE);
        try {
            write(file, shown);
            // Volatile, so published() reads it without the lock.
            published = true;
        } catch (IOException e) {
            published = false;
            // The old file goes too, if it can; if not, the operator is told
            // to delete it, since a web server of their own would still serve it.
            var gone = false;
            try {
                // Also counts as gone when there was no file to delete.
                Files.deleteIfExists(file);
                gone = true;
            } catch (IOException ignored) { }
            Selvevel.LOGGER.warn("Couldn't write the web map's {}, so the page shows no markers until it can be written. {}", FILE,
                    gone ? "The one from before is deleted." : "The one from before couldn't be deleted either: Selvevel's own web server doesn't serve it, but a web server of your own still would, so delete " + file + " yourself.", e);
        }
    }

    /** Writes through a {@code .part} file moved into place atomically, so
     *  the file is never read half-written. */
    private static void write(Path file, List<Marker> markers) throws IOException {
        var list = new JsonArray();
        for (var marker : markers) {
            var json = new JsonObject();
            json.addProperty("name", marker.name());
            json.addProperty("dimension", marker.dimension());
            json.addProperty("x", marker.x());
            json.addProperty("y", marker.y());
            json.addProperty("z", marker.z());
            list.add(json);
        }
        var json = new JsonObject();
        json.add("markers", list);
        // The .part file sits beside the target in the same folder, as an atomic move needs. A
        // failed move leaves it there, and the next write overwrites it.
        var part = file.resolveSibling(file.getFileName() + ".part");
        Files.writeString(part, json.toString(), StandardCharsets.UTF_8);
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
