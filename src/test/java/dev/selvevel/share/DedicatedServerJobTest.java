/*
 * Runs the mod's server side on a dedicated server that the client joins. The first test checks
 * that a first start writes the server properties file with its defaults. The second runs twice
 * over one game folder: the first run visits land at 600 600 and stops, the client's own map
 * folder is deleted in between, and the second run goes there on the map and waits for a far
 * surface tile. The third sets far-players=everyone and waits for a far player's face on the
 * minimap and their name on the map.
 */
package dev.selvevel.share;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The mod's server side, on a dedicated server the client joins as a remote one. */
class DedicatedServerJobTest {
    @Test
    void theFirstStartWritesTheShareSettings() throws Exception {
        Path settings;
        try (HostRun host = new HostRun("--server")) {
            settings = host.gameDir.resolve("config/selvevel-server.properties");
        }
        // The file is read after the host has closed, so it holds what the start wrote.
        String text = Files.readString(settings);
        for (String line : new String[] {"share-map=true", "share-land=visited", "share-kilobytes-per-second=500",
                "cave-maps-allowed=true", "radar-allowed=true", "map-off-dimensions=", "far-players=team"}) {
            // Each line is wrapped in newlines, so it must stand on a line of its own with nothing
            // after the value; this is how the empty map-off-dimensions value is checked exactly.
            assertTrue(text.contains("\n" + line + "\n"), line);
        }
    }

    @Test
    void aClientWithAnEmptyMapGetsTheServersLandAndDrawsIt() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        // The player visits the land around 600 600, which the server saves as it stops.
        try (HostRun host = new HostRun(game, "--server", "--loader", "neoforge")) {
            host.send("move 600 80 600");
            host.send("tick 2");
        }
        // Deleting the client's map only if it exists means any far tile found later must come
        // from the server.
        if (Files.exists(game.resolve("selvevel"))) deleteTree(game.resolve("selvevel")); // the client's own map
        try (HostRun host = new HostRun(game, "--server", "--loader", "neoforge")) {
            host.send("key key.selvevel.open_map");
            host.send("click Go to");
            host.send("type 600 600");
            host.send("enter");
            // This waits up to 90 rounds of 20 ticks and stops as soon as a tile shows up.
            for (int i = 0; i < 90 && !drawnFar(game); i++) host.send("tick 20");
            assertTrue(drawnFar(game), "no tile of the server's land around 600 600");
        }
    }

    @Test
    void aFarPlayerShowsOnTheMinimapAndTheMap() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/selvevel-server.properties"), "far-players=everyone\n");
        // The face path uses the name-based UUID of "OfflinePlayer:Bo", which is the UUID an
        // offline-mode server gives a player named Bo.
        String face = "skins/" + UUID.nameUUIDFromBytes("OfflinePlayer:Bo".getBytes(StandardCharsets.UTF_8));
        try (HostRun host = new HostRun(game, "--server")) {
            assertTrue(host.send("player Bo 82 70 0").contains("not in the client's level"));
            // The minimap is zoomed out four steps before looking for Bo's face.
            for (int i = 0; i < 4; i++) host.send("key key.selvevel.zoom_out");
            String frame = host.send("hud");
            // The HUD is read again and the game ticked, up to 20 times, until the face appears.
            for (int i = 0; i < 20 && !frame.contains(face); i++) frame = host.send("hud") + host.send("tick 5");
            assertTrue(frame.contains(face), frame);
            assertTrue(host.send("key key.selvevel.open_map").contains(" Bo\n"));
        }
    }

    // Whether the client's map of the server has a surface tile far from the spawn, where it never was.
    private static boolean drawnFar(Path game) throws Exception {
        // Without this check, Files.walk would throw on a missing folder, so it returns false
        // before any map exists.
        if (!Files.isDirectory(game.resolve("selvevel"))) return false;
        try (Stream<Path> files = Files.walk(game.resolve("selvevel"))) {
            // At 128 blocks to a tile, x 600 falls in tile 4, while the spawn's tiles sit near 0,
            // so a single-digit first coordinate from 3 to 9 marks land the client never visited.
            return files.anyMatch(f -> f.getParent().getFileName().toString().startsWith("surface")
                    && f.getFileName().toString().matches("[3-9]_\\d+\\.omt"));
        }
    }

    private static void deleteTree(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order deletes the files inside a folder before the folder itself.
            for (Path f : files.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
