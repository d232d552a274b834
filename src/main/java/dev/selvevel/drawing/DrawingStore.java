package dev.selvevel.drawing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import dev.selvevel.Selvevel;
import dev.selvevel.Maps;
import dev.selvevel.WorldKey;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Everything drawn on a world's maps, in one JSON file in that world's folder.
 *
 * <p>Drawings on the active map of their dimension are shown; those on other maps are
 * kept aside and written back unchanged, so switching maps never loses them.
 */
public final class DrawingStore
{
    /**
     * UUIDs are written in their plain string form. An unparsable one throws, and load catches
     * that per entry.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(UUID.class, new TypeAdapter<UUID>()
        {
            @Override public void write(final JsonWriter out, final UUID value) throws IOException { out.value(value.toString()); }
            @Override public UUID read(final JsonReader in) throws IOException { return UUID.fromString(in.nextString()); }
        })
        .create();

    /**
     * A single cached store, for the world last asked about.
     */
    private static @Nullable DrawingStore current;

    private final String worldKey;
    private final Path file;
    //Drawings on each dimension's active map, and those on other maps, which are
    //carried along so that saving never drops them.
    private final List<Drawing> drawings = new ArrayList<>();
    private final List<Drawing> elsewhere = new ArrayList<>();
    //While set, saves are held until the batch ends.
    private boolean batching;

    private DrawingStore(final String worldKey)
    {
        this.worldKey = worldKey;
        this.file = WorldKey.folder(worldKey).resolve("drawings.json");
        load();
    }

    //__ Lifecycle

    /** The store for the world being played, or {@code null} outside one. */
    public static @Nullable DrawingStore get()
    {
        final var key = WorldKey.current();
        if (key == null) return null;
        // A different world key replaces the cache and reads that world's file afresh.
        if (current == null || !current.worldKey.equals(key)) current = new DrawingStore(key);
        return current;
    }

    /** Forgets the cached store when the world is left. */
    public static void onLeave() { current = null; }

    /** A fresh, uncached store for the given world. */
    public static DrawingStore open(final String worldKey) { return new DrawingStore(worldKey); }

    /** The active map of a dimension changed: moves drawings between the shown and
     *  the kept-aside lists to match. */
    public static void mapChanged(final String dimension)
    {
        if (current != null) current.split(dimension);
    }

    /** A map has been deleted: drops its kept-aside drawings, in any world. */
    public static void mapDeleted(final String worldKey, final String dimension, final String map)
    {
        // The cached store is reused when it holds this world. A second store over the same file
        // would have its write overwritten by the cache's next save, which would bring the
        // drawings back.
        final var store = current != null && current.worldKey.equals(worldKey)
            ? current : new DrawingStore(worldKey);
        // Only kept-aside drawings are dropped, and nothing is written when none matched.
        if (store.elsewhere.removeIf(d -> d.dimension.equals(dimension) && Maps.id(d.map).equals(map)))
            store.save();
    }

    private void split(final String dimension)
    {
        final var active = Maps.of(worldKey).active(dimension);
        final var leaving = drawings.stream()
            .filter(d -> d.dimension.equals(dimension) && !Maps.id(d.map).equals(active)).toList();
        final var coming = elsewhere.stream()
            .filter(d -> d.dimension.equals(dimension) && Maps.id(d.map).equals(active)).toList();
        // Drawings coming back are appended, so they now sit after, and paint over, those already
        // shown.
        drawings.removeAll(leaving);
        elsewhere.removeAll(coming);
        elsewhere.addAll(leaving);
        drawings.addAll(coming);
        //No save: the file holds both lists, so what it would say is unchanged.
    }

    //__ Reads

    /** The shown drawings on one dimension of this world. */
    public List<Drawing> in(final String dimension)
    {
        // Returns a fresh list, so changes to it never reach the store.
        final List<Drawing> out = new ArrayList<>();
        for (Drawing drawing : this.drawings)
        {
            if (drawing.dimension.equals(dimension)) out.add(drawing);
        }
        return out;
    }

    /** The shown drawings in every dimension, as the live list. */
    public List<Drawing> all() { return drawings; }

    //__ Writes

    /** Keep a drawing, and write the file down. */
    public void add(final Drawing drawing)
    {
        //Tagged with the map currently active in its dimension.
        drawing.map = Maps.noted(Maps.of(worldKey).active(drawing.dimension));
        drawings.add(drawing);
        save();
    }

    /** Put a drawing back where it was, for undo and redo, and write the file down.
     *  A drawing whose map is no longer active is kept aside instead. */
    public void restore(final Drawing drawing, final int index)
    {
        // Compared the same way load sorts entries, so a restored drawing lands in the list it
        // would load into.
        if (!Maps.id(drawing.map).equals(Maps.of(worldKey).active(drawing.dimension)))
        {
            elsewhere.add(drawing);
            save();
            return;
        }
        // The index is clamped: 7 with three drawings shown inserts at the end, at position 3.
        drawings.add(Math.max(0, Math.min(index, drawings.size())), drawing);
        save();
    }

    /** Forget a drawing, and write the file down. Returns where it was, for the undo
     *  stack, or -1 if it was not shown. */
    public int remove(final Drawing drawing)
    {
        // Only shown drawings are searched. A kept-aside one stays where it is and gives -1.
        final var index = drawings.indexOf(drawing);
        if (index >= 0)
        {
            drawings.remove(index);
            save();
        }
        return index;
    }

    /** Runs several changes with a single write of the file at the end. */
    public void batch(final Runnable changes)
    {
        batching = true;
        // Saves even when the changes throw, so whatever ran before the throw is written.
        try { changes.run(); }
        finally { batching = false; save(); }
    }

    //__ Disk

    private void load()
    {
        // No file yet means nothing to load and nothing to back up.
        if (!Files.isRegularFile(this.file)) return;

        boolean damaged = false;
        try (Reader reader = Files.newBufferedReader(this.file, StandardCharsets.UTF_8))
        {
            final var root = JsonParser.parseReader(reader);
            if (!root.isJsonArray()) { damaged = true; }
            else for (JsonElement element : root.getAsJsonArray())
            {
                //__ One bad entry must not keep the rest from loading.

                try
                {
                    // A JSON null element comes back as null, which valid rejects.
                    final Drawing drawing = GSON.fromJson(element, Drawing.class);
                    if (valid(drawing))
                    {
                        // An empty map name is read as no map.
                        if (drawing.map != null && drawing.map.isEmpty()) drawing.map = null;
                        (Maps.id(drawing.map).equals(Maps.of(this.worldKey).active(drawing.dimension))
                            ? this.drawings : this.elsewhere).add(drawing);
                    }
                    else damaged = true;
                }
                catch (RuntimeException e)
                {
                    damaged = true;
                    Selvevel.LOGGER.warn("Skipping a drawing in {} that couldn't be read: {}", this.file, element, e);
                }
            }
        }
        catch (Exception e)
        {
            damaged = true;
            Selvevel.LOGGER.error("Couldn't read drawings from {}", this.file, e);
        }

        if (damaged)
        {
            //__ Keep a copy, so what couldn't be read isn't lost when the next save
            //overwrites the file.

            final var backup = this.file.resolveSibling("drawings.json.unreadable-" + System.currentTimeMillis());
            try
            {
                Files.copy(this.file, backup);
                Selvevel.LOGGER.warn("Kept a copy of the unreadable drawings file at {}", backup);
            }
            catch (IOException e) { Selvevel.LOGGER.error("Couldn't back up {}", this.file, e); }
        }
    }

    /** Whether an entry read from the file is usable: every required field present,
     *  points in pairs, every ordinate finite, and the drawing complete. Missing text
     *  is read as empty. */
    private static boolean valid(final @Nullable Drawing drawing)
    {
        if (drawing == null || drawing.id == null || drawing.kind == null || drawing.dimension == null
            || drawing.points == null || (drawing.points.length % 2) != 0) return false;
        // Filled in before complete() runs, so it never sees null text.
        if (drawing.text == null) drawing.text = "";

        for (final var coordinate : drawing.points)
        {
            // Written this way so that NaN fails both comparisons, as do both infinities.
            if (!(coordinate >= -Double.MAX_VALUE && coordinate <= Double.MAX_VALUE)) return false;
        }

        return drawing.complete();
    }

    private void save()
    {
        // A held save is made by the batch's finally block.
        if (this.batching) return;
        try
        {
            // The world's folder may not exist before the first save.
            Files.createDirectories(this.file.getParent());
            final var temp = this.file.resolveSibling("drawings.json.tmp");
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8))
            {
                //Shown and kept-aside drawings alike.
                final var both = new ArrayList<Drawing>(this.drawings);
                both.addAll(this.elsewhere);
                GSON.toJson(both, writer);
            }
            //Written to a temporary file and moved over, so the file is never left
            //half-written.
            Files.move(temp, this.file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (IOException | RuntimeException e)
        {
            // A failed save is only logged. The lists in memory keep their changes, and the next
            // save writes them all.
            Selvevel.LOGGER.error("Couldn't save drawings to {}", this.file, e);
        }
    }
}
