/*
 * Writes a drawings.json holding one good stroke and five broken entries, then checks that only
 * the stroke loads and that the file is copied aside under a name starting
 * "drawings.json.unreadable-". It then adds, removes and restores a note, and each check reopens
 * the store for world "w" so it reads what was saved. Creating Minecraft on the temp folder comes
 * first, so the store reads game/selvevel/w.
 */
package dev.selvevel.drawing;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class DrawingStoreTest {
    private static final String HERE = "minecraft:overworld";

    @Test
    void unreadableDrawingsAreSkippedAndKeptAsideWhileTheRestLoadsAndSaves() throws Exception {
        Path game = Files.createTempDirectory("selvevel-client");
        new Minecraft(game.toFile());
        Path folder = Files.createDirectories(game.resolve("selvevel").resolve("w"));
        // Every entry built with this id shares one UUID, so the bad entries fail for other
        // reasons: a note with no text, an odd number of points, a null id, the non-UUID "nope"
        // and a null element.
        String id = "\"id\":\"3a090b75-d2a9-4e3b-9bf9-5e0e2215535a\",";
        Files.writeString(folder.resolve("drawings.json"), "["
                + "{" + id + "\"kind\":\"STROKE\",\"dimension\":\"" + HERE + "\",\"color\":1,\"points\":[0,0,4,4]},"
                + "{" + id + "\"kind\":\"NOTE\",\"dimension\":\"" + HERE + "\",\"points\":[1,1]},"          // no text
                + "{" + id + "\"kind\":\"AREA\",\"dimension\":\"" + HERE + "\",\"points\":[0,0,1,1,2]},"    // odd count
                + "{\"id\":null,\"kind\":\"STROKE\",\"dimension\":\"" + HERE + "\",\"points\":[0,0,1,1]},"    // no id
                + "{\"id\":\"nope\",\"kind\":\"STROKE\",\"dimension\":\"" + HERE + "\",\"points\":[0,0,1,1]},"
                + "null]");
        DrawingStore store = DrawingStore.open("w");
        // Only the first stroke survives the load.
        assertEquals(1, store.in(HERE).size());
        try (var files = Files.list(folder)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("drawings.json.unreadable-")));
        }
        Drawing note = new Drawing(Drawing.Kind.NOTE, HERE, 2, new double[] {3, 3}, "Camp");
        store.add(note);
        assertEquals(2, DrawingStore.open("w").in(HERE).size());
        // Removing a drawing the store does not hold gives -1, while the note gives 1, its index
        // after the stroke.
        assertEquals(-1, store.remove(new Drawing()));
        assertEquals(1, store.remove(note));
        // Even with an index past the end, the note is put back second, after the stroke.
        store.restore(note, 7);
        assertEquals(note.id, DrawingStore.open("w").in(HERE).get(1).id);
    }
}
