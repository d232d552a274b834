package dev.selvevel.craft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SableJobTest {
    @Test
    void aShipIsDrawnAndKeptAtItsPose() throws Exception {
        Path dir = Files.createTempDirectory("selvevel-host");
        try (HostRun host = new HostRun(dir, "--mods", "sable")) {
            // The ground east of the spawn becomes a sub-level standing where it stood, turned a quarter about its corner.
            assertTrue(host.send("/sable assemble 3 60 3 5 75 5 90").contains("Assembled a sub-level of"));
            host.send("tick 110");
            assertTrue(host.send("hud").contains("selvevel craft cut "));
            // A block of the ship changed in its plot (chunk 4096 on): the ship is read again at once.
            host.send("/setblock 65537 60 65537 minecraft:obsidian");
            host.send("tick 11");
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir.resolve("selvevel"))) {
            files = walk.toList();
        }
        // Plot space is not mapped as land: no tile from block 65536 (tile 512) on.
        assertTrue(files.stream().noneMatch(p -> p.getFileName().toString().startsWith("512_")));
        Path crafts = files.stream().filter(p -> p.getFileName().toString().equals("crafts.bin")).findFirst().orElseThrow();
        List<CraftFile.Saved> saved = CraftFile.read(crafts);
        assertEquals(1, saved.size());
        assertTrue(Arrays.asList(saved.get(0).palette()).toString().contains("obsidian"));
        // Its corner where the blocks' corner was, its x axis turned to the south.
        double[] pose = Arrays.stream(saved.get(0).pose()).map(Math::rint).toArray();
        assertArrayEquals(new double[] {3, 60, 3, 0, 0, 1, 0, 1, 0, -1, 0, 0}, pose);
    }
}
