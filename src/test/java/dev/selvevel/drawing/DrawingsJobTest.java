package dev.selvevel.drawing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class DrawingsJobTest {
    @Test
    @Timeout(180)
    void drawnStrokesAndNotesAreKeptShownAgainAndExported() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        try (HostRun host = new HostRun(game)) {
            host.send("key key.selvevel.open_map");
            assertTrue(host.send("click Draw").contains("Pen: drag to draw"));
            host.send("mouse drag 150 100 220 140");
            host.send("mouse click 14 92"); // the note tool
            host.send("mouse click 300 60");
            host.send("type Camp here");
            host.send("enter");
            host.send("escape");
            host.send("click Draw");
            host.send("mouse click 14 112"); // the ruler, on a map that may have nothing mapped yet
            String ruler = host.send("mouse drag 100 100 160 100");
            // The ground is found off the client thread; the ruler says so until it is.
            for (int i = 0; i < 50 && ruler.contains("Finding the ground"); i++) {
                host.send("tick 2");
                ruler = host.send("screen");
            }
            assertTrue(ruler.contains("No ground known there") || ruler.contains(" blocks"), ruler);
        }
        String file = Files.readString(Files.list(game.resolve("selvevel")).filter(Files::isDirectory)
                .findFirst().orElseThrow().resolve("drawings.json"));
        assertTrue(file.contains("\"kind\":\"STROKE\"") && file.contains("\"text\":\"Camp here\""), file);
        try (HostRun host = new HostRun(game)) {
            host.send("key key.selvevel.open_map");
            String map = host.send("hud");
            // The stroke is one batch of quads over the dragged box; the note is its text.
            assertTrue(map.contains("element 148,98 74x44 QuadsElement") && map.contains("Camp here"), map);
            host.send("click Export Map Image");
            host.send("click Save");
            String done = "";
            for (int i = 0; i < 20 && !done.contains("Map exported"); i++) done = host.send("tick 5");
            assertTrue(done.contains("Map exported"), done);
        }
    }
}
