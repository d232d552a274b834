/*
 * Checks the chunk-tag helpers against hand-built compound tags: which Status values count as
 * finished or as having biomes, how per-column surface and solid heights fold into one summary,
 * and how region coordinates pack into a single long key. The status helper makes a tag that holds
 * nothing but a Status string, so each assertion changes one thing at a time.
 */
package dev.selvevel.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

class ChunkTagsTest {
    @Test
    void onlyFullChunksOrThoseRetrogeneratingPastTheirHeightsCountAsFinished() {
        // Both the namespaced and the bare form of "full" are accepted.
        assertTrue(ChunkTags.finished(status("minecraft:full")) && ChunkTags.finished(status("full")));
        // A tag with no Status at all is not finished.
        assertFalse(ChunkTags.finished(status("minecraft:features")) || ChunkTags.finished(new CompoundTag()));
        CompoundTag retrogen = status("minecraft:empty");
        // On its own, the "empty" status is neither finished nor has biomes.
        assertFalse(ChunkTags.finished(retrogen) || ChunkTags.hasBiomes(retrogen));
        CompoundTag target = new CompoundTag();
        target.putString("target_status", "minecraft:spawn");
        retrogen.put("below_zero_retrogen", target);
        // Adding below_zero_retrogen with a target_status turns the same "empty" tag into one that
        // is finished and has biomes.
        assertTrue(ChunkTags.finished(retrogen) && ChunkTags.hasBiomes(retrogen));
        // "structure_starts" does not count as having biomes, but "biomes" itself does.
        assertFalse(ChunkTags.hasBiomes(status("minecraft:structure_starts")));
        assertTrue(ChunkTags.hasBiomes(status("minecraft:biomes")));
    }

    @Test
    void theSummaryTakesTheHighestSurfaceAndAFloorBelowTheLowestSolidBlock() {
        // Both arrays hold 256 columns, all at surface 70 and solid 64 except for one raised
        // surface and one lowered solid.
        int[] surface = new int[256], solid = new int[256];
        Arrays.fill(surface, 70);
        Arrays.fill(solid, 64);
        surface[17] = 90;
        solid[200] = 40;
        // The highest surface, 90 from column 17, is kept, and the floor comes out at 16, below
        // the lowest solid block at 40.
        assertEquals(new ChunkTags.Summary(true, 90, 16), ChunkTags.summaryOf(surface, solid));
        // Regions are keyed x high, z low, with a negative z kept off x.
        assertEquals(0xFFFFFFFFL, SavedChunks.regionKey(0, -1));
        // With x -1 and z 0, the high half is all ones and the low half stays zero.
        assertEquals(-1L << 32, SavedChunks.regionKey(-1, 0));
    }

    private static CompoundTag status(String status) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", status);
        return tag;
    }
}
