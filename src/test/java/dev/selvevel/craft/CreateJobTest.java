package dev.selvevel.craft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;
import dev.selvevel.bake.TileKey;
import dev.selvevel.data.TileStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CreateJobTest {
    @Test
    void contraptionsTrainsAndCopycatBlocksShowOnTheMaps() throws Exception {
        Path dir = Files.createTempDirectory("selvevel-host");
        try (HostRun host = new HostRun(dir, "--mods", "create,copycats")) {
            // The ground east of the spawn, lifted into a contraption that rolls 8 blocks on and stops.
            assertTrue(host.send("/create assemble 3 60 3 5 75 5 8 0").contains("Assembled a contraption"));
            String frame = "";
            for (int i = 0; i < 80 && !frame.contains("selvevel craft cut "); i++) {
                Thread.sleep(250);
                host.send("tick 2");
                frame = host.send("hud");
            }
            assertTrue(frame.contains("selvevel craft cut "), frame);
            // Two copycats in the air, one of them then refilled.
            host.send("/create copycat 0 90 0 minecraft:obsidian");
            host.send("/create copycat 6 90 -6 minecraft:obsidian");
            // A Copycats+ slab whose top half, netherrack, is what the map shows.
            host.send("/copycats slab -6 90 6 minecraft:obsidian minecraft:netherrack");
            // A train that no carriage entity stands for here: the map draws it from Create's feed.
            host.send("/create train 20 70 10 2 5 The Flying Scot");
            host.send("key key.selvevel.open_map");
            host.send("tick 10");
            // The cursor swept over the map east of the player finds it by its name.
            boolean named = false;
            for (int y = 90; y < 170 && !named; y += 4) {
                for (int x = 220; x < 320 && !named; x += 4) {
                    named = host.send("mouse move " + x + " " + y).matches("(?s).*\n  tooltip [0-9,]+ [0-9x]+ The Flying Scot\n.*");
                }
            }
            assertTrue(named);
            host.send("escape");
            for (int i = 0; i < 8; i++) {
                Thread.sleep(250);
                host.send("tick 10");
            }
            host.send("/create copycat 6 90 -6 minecraft:snow_block");
            for (int i = 0; i < 8; i++) {
                Thread.sleep(250);
                host.send("tick 10");
            }
        }
        Path map;
        try (Stream<Path> files = Files.walk(dir.resolve("selvevel"))) {
            map = files.filter(p -> p.getFileName().toString().startsWith("dim-minecraft_overworld")).findFirst().orElseThrow();
        }
        // The still contraption was kept, with the blocks it carried.
        List<CraftFile.Saved> crafts = CraftFile.read(map.resolve("crafts.bin"));
        assertEquals(1, crafts.size());
        assertTrue(List.of(crafts.get(0).palette()).contains("minecraft:grass_block"));
        // Tile pixels are ABGR. One copycat shows its obsidian, the other was redrawn in snow when it got that; the slab shows netherrack.
        Path surface;
        try (Stream<Path> files = Files.list(map)) {
            surface = files.filter(p -> p.getFileName().toString().startsWith("surface")).findFirst().orElseThrow();
        }
        TileStore tiles = new TileStore(surface);
        int dark = 0;
        int white = 0;
        int red = 0;
        for (int u = -1; u <= 0; u++) {
            for (int v = -1; v <= 0; v++) {
                int[] pixels = tiles.read(new TileKey(Integer.MIN_VALUE, u, v));
                if (pixels == null) continue;
                dark += (int) Arrays.stream(pixels).filter(p -> grey(p) && (p & 255) < 0x40).count();
                white += (int) Arrays.stream(pixels).filter(p -> grey(p) && (p & 255) > 0xE0).count();
                red += (int) Arrays.stream(pixels).filter(p -> (p & 255) > 0x50 && (p >> 8 & 255) < 0x20 && (p >> 16 & 255) < 0x20).count();
            }
        }
        tiles.close();
        assertTrue(dark > 0 && white > 0 && red > 0, dark + " " + white + " " + red);
    }

    /** An opaque pixel whose channels differ by less than 10: obsidian's and snow's, shaded. */
    private static boolean grey(int argb) {
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
        return argb >>> 24 == 255 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 10;
    }
}
