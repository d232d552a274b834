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
        }
        Path crafts;
        try (Stream<Path> files = Files.walk(dir.resolve("selvevel"))) {
            crafts = files.filter(p -> p.getFileName().toString().equals("crafts.bin")).findFirst().orElseThrow();
        }
        List<CraftFile.Saved> saved = CraftFile.read(crafts);
        assertEquals(1, saved.size());
        // Its corner where the blocks' corner was, its x axis turned to the south.
        double[] pose = Arrays.stream(saved.get(0).pose()).map(Math::rint).toArray();
        assertArrayEquals(new double[] {3, 60, 3, 0, 0, 1, 0, 1, 0, -1, 0, 0}, pose);
    }
}
