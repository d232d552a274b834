/*
 * Checks that the id types parse and print their text and refuse malformed text. Also checks that
 * World gives each dimension its bound map, with main as the default, so entries naming main can
 * be left out.
 */
package dev.selvevel.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApiValuesTest {
    private static final WorldId WORLD = WorldId.of("0123456789abcdef0123456789abcdef");
    private static final DimensionId NETHER = DimensionId.of("minecraft:the_nether");

    @Test
    void idsParseAndGiveBackTheirText() {
        assertEquals("minecraft:the_nether", NETHER.toString());
        assertEquals(NETHER, DimensionId.of("minecraft:the_nether"));
        // With no namespace, minecraft is assumed.
        assertEquals("minecraft:stone", ResourceId.of("stone").toString());
        assertEquals("icons/flag", ResourceId.of("selvevel:icons/flag").path());
        assertEquals(MapId.MAIN, MapId.of("main"));
    }

    @Test
    void badIdsAreRefused() {
        // A dimension id needs a lowercase namespace and a non-empty path on either side of one
        // colon, with no slash before the colon.
        for (String bad : new String[] {"the_nether", "Minecraft:the_nether", "minecraft:", ":x", "a/b:c"}) {
            assertThrows(IllegalArgumentException.class, () -> DimensionId.of(bad), bad);
        }
        assertThrows(NullPointerException.class, () -> DimensionId.of(null));
        assertThrows(IllegalArgumentException.class, () -> ResourceId.of("a:b:c"));
        // A world id is exactly 32 lowercase hex digits.
        assertThrows(IllegalArgumentException.class, () -> WorldId.of("0123456789ABCDEF0123456789ABCDEF"));
        assertThrows(IllegalArgumentException.class, () -> WorldId.of("0123"));
        assertThrows(IllegalArgumentException.class, () -> MapId.of(""));
        assertThrows(IllegalArgumentException.class, () -> MapId.of("Cave"));
    }

    @Test
    void worldKeepsBindingsAndListsTheMapInUse() {
        MapId caves = MapId.of("caves");
        MapId old = MapId.of("old");
        World world = new World(WORLD, NETHER, Map.of(NETHER, caves), Map.of(NETHER, List.of(old)));
        assertEquals(caves, world.mapId());
        // The dimension's earlier maps come first, then the one bound to it.
        assertEquals(List.of(old, caves), world.mapIds(NETHER));
        DimensionId end = DimensionId.of("minecraft:the_end");
        // A dimension with no binding uses MapId.MAIN, and that is the only map it lists.
        assertEquals(MapId.MAIN, world.mapId(end));
        assertEquals(List.of(MapId.MAIN), world.mapIds(end));
        // Implied entries are dropped, so both spellings are equal.
        assertEquals(new World(WORLD, NETHER, Map.of(), Map.of()),
                new World(WORLD, NETHER, Map.of(NETHER, MapId.MAIN), Map.of(NETHER, List.of(MapId.MAIN))));
    }

    @Test
    void worldRefusesAMapListedTwice() {
        assertThrows(IllegalArgumentException.class,
                () -> new World(WORLD, NETHER, Map.of(), Map.of(NETHER, List.of(MapId.MAIN, MapId.MAIN))));
    }
}
