/*
 * Checks that CraftFile writes saved crafts and reads them back field by field. Reading stops at
 * the first craft whose shape has no cells, and writing an empty list deletes the file, after
 * which reading gives an empty list.
 */
package dev.selvevel.craft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CraftFileTest {
    @Test
    void parkedCraftsReadBackUntilABadShapeAndNoneLeftRemovesTheFile() throws Exception {
        Path file = Files.createTempDirectory("selvevel-crafts").resolve("crafts.bin");
        double[] pose = {1, 2, 3, 1, 0, 0, 0, 1, 0, 0, 0, 1};
        var first = new CraftFile.Saved(UUID.randomUUID(), pose, new int[]{2, 1, 2},
                new String[]{"", "minecraft:stone"}, new int[]{0, 1, 1, 3}, new int[]{1, 1});
        // Shape 0×1×1 has no cells, which makes this the craft that ends a read.
        var bad = new CraftFile.Saved(UUID.randomUUID(), pose, new int[]{0, 1, 1},
                new String[]{""}, new int[]{0, 1}, new int[0]);
        CraftFile.write(file, List.of(first));
        List<CraftFile.Saved> read = CraftFile.read(file);
        assertEquals(1, read.size());
        assertEquals(first.id(), read.get(0).id());
        assertArrayEquals(pose, read.get(0).pose());
        assertArrayEquals(first.palette(), read.get(0).palette());
        assertArrayEquals(first.runs(), read.get(0).runs());
        assertArrayEquals(first.copycats(), read.get(0).copycats());
        // A shape with no cells ends the read; the crafts before it are kept.
        CraftFile.write(file, List.of(first, bad, first));
        // Only the first craft comes back: bad stops the read, so the third, a copy of the first,
        // is lost.
        assertEquals(1, CraftFile.read(file).size());
        CraftFile.write(file, List.of());
        assertFalse(Files.exists(file));
        assertEquals(List.of(), CraftFile.read(file));
    }
}
