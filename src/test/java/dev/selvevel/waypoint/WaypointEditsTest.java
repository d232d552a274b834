/*
 * Exercises WaypointStore.apply with add-on batches: a good batch of two adds, an update that
 * changes nothing, and three bad batches that must throw and leave the store as it was.
 * publishedRevision moves only for changes that take effect, and reopening store "w" shows what
 * was saved.
 */
package dev.selvevel.waypoint;

import static org.junit.jupiter.api.Assertions.*;

import dev.selvevel.api.BlockCoord;
import dev.selvevel.api.DimensionId;
import dev.selvevel.api.NewWaypoint;
import dev.selvevel.api.WaypointBatch;
import dev.selvevel.api.WaypointUpdate;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class WaypointEditsTest {
    private static final DimensionId HERE = DimensionId.of("minecraft:overworld");

    @Test
    void anAddonBatchAppliesWholeOrNotAtAll() throws Exception {
        new Minecraft(Files.createTempDirectory("selvevel-client").toFile());
        WaypointStore store = WaypointStore.open("w");
        // This is a death waypoint, and the third bad batch removes it.
        Waypoint death = new Waypoint("Death 10:00", 1, 2, 3, HERE.toString(), Waypoint.PALETTE[0]);
        death.kind = Waypoint.Kind.DEATH;
        store.add(death);
        long revision = store.publishedRevision();

        var result = store.apply("mod", WaypointBatch.builder()
                .add(NewWaypoint.builder("A", HERE, BlockCoord.of(1, 64, 1)).folder("Trips").build())
                .add(NewWaypoint.builder("B", HERE, BlockCoord.of(2, 64, 2)).rgb(0x123456).build()).build());
        assertTrue(result.applied() && result.changed() && result.saved());
        assertEquals(2, result.added().size());
        // The two adds get different ids.
        assertNotEquals(result.added().get(0), result.added().get(1));
        // The whole batch moves the revision by one step.
        assertEquals(revision + 1, store.publishedRevision());
        assertNotNull(store.folderName("Trips"));
        UUID a = result.added().get(0);
        // The rgb 0x123456 is stored with full alpha as 0xFF123456, and it is read from a fresh
        // open, so it was saved.
        assertEquals(0xFF123456, WaypointStore.open("w").all().stream().filter(w -> w.name.equals("B")).findFirst().orElseThrow().color);

        // An update that leaves everything as it was changes nothing.
        var same = store.apply("mod", WaypointBatch.builder().update(a, WaypointUpdate.builder().name("A").build()).build());
        // The batch is applied but changes nothing, so the revision stays the same.
        assertTrue(same.applied() && !same.changed());
        assertEquals(revision + 1, store.publishedRevision());

        // A bad step anywhere leaves the whole batch unapplied.
        for (WaypointBatch bad : new WaypointBatch[] {
                WaypointBatch.builder().add(NewWaypoint.builder("C", HERE, BlockCoord.of(0, 0, 0)).build())
                        .remove(a).update(a, WaypointUpdate.builder().name("Z").build()).build(),
                WaypointBatch.builder().remove(a).remove(UUID.randomUUID()).build(),
                WaypointBatch.builder().remove(a).remove(death.id).build()}) {
            // Each bad batch is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> store.apply("mod", bad));
        }
        // The three are death, A and B: C was not added and a was not removed.
        assertEquals(3, store.all().size());
        assertEquals(revision + 1, store.publishedRevision());
    }
}
