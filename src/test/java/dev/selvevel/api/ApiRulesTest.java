/*
 * Checks the limits the API's builders enforce: waypoint names, initials, colours and folders;
 * marker coordinates, labels, icons and sizes; and how many markers and line points one layer may
 * hold.
 */
package dev.selvevel.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ApiRulesTest {
    private static final DimensionId HERE = DimensionId.of("minecraft:overworld");
    private static final BlockCoord AT = BlockCoord.of(1, 64, 2);

    @Test
    void aNewWaypointIsCheckedAsTheEditorWouldCheckIt() {
        // Name and folder are trimmed, so a blank folder becomes empty; initials are counted in
        // letters, not chars, so a surrogate pair counts as one.
        NewWaypoint made = NewWaypoint.builder("  Base ", HERE, AT).initials("ab\uD83D\uDE00").folder(" ").build();
        assertEquals("Base", made.name());
        assertEquals("ab\uD83D\uDE00", made.initials()); // three letters, one beyond the BMP
        assertEquals("", made.folder());
        // With no rgb set, the builder gives this colour; rgb takes only 24 bits, so a value with
        // the top byte set is refused.
        assertEquals(0xE5484D, made.rgb());
        assertThrows(IllegalArgumentException.class, () -> NewWaypoint.builder(" ", HERE, AT));
        assertThrows(IllegalArgumentException.class, () -> NewWaypoint.builder("x".repeat(33), HERE, AT));
        var builder = NewWaypoint.builder("Base", HERE, AT);
        assertThrows(IllegalArgumentException.class, () -> builder.initials("abcde"));
        assertThrows(IllegalArgumentException.class, () -> builder.rgb(0xFFE5484D));
        assertThrows(IllegalArgumentException.class, () -> builder.folder("f".repeat(33)));
    }

    @Test
    void markersAndLayersKeepToTheirLimits() {
        // Formatting codes (a section sign and the char after it) are stripped, along with a
        // trailing lone sign, and then the label is trimmed.
        Marker plain = Marker.builder(HERE, 30_000_000, -20_000_000, 0).label(" \u00a7cRed \u00a7lBold\u00a7").build();
        assertEquals("Red Bold", plain.label());
        assertEquals(Marker.DOT_SIZE, plain.size());
        assertEquals(Marker.ICON_SIZE, Marker.builder(HERE, 0, 0, 0).icon(ResourceId.of("selvevel:flags/red")).build().size());
        assertThrows(IllegalArgumentException.class, () -> Marker.builder(HERE, Double.NaN, 0, 0));
        // A y of -20,000,000 is taken but 20,000,001 is not, while x may be 30,000,000.
        assertThrows(IllegalArgumentException.class, () -> Marker.builder(HERE, 0, 20_000_001, 0));
        var builder = Marker.builder(HERE, 0, 0, 0);
        // Icon paths with a dot segment, an empty segment or a trailing slash are refused.
        for (String bad : new String[] {"selvevel:a/../b", "selvevel:a/", "selvevel:a//b", "selvevel:./a"}) {
            assertThrows(IllegalArgumentException.class, () -> builder.icon(ResourceId.of(bad)), bad);
        }
        // Sizes 1 and 33 fall outside the allowed range.
        assertThrows(IllegalArgumentException.class, () -> builder.size(1));
        assertThrows(IllegalArgumentException.class, () -> builder.size(33));
        assertThrows(IllegalArgumentException.class, () -> builder.label("x".repeat(33)));

        var layer = LayerContent.builder();
        for (int i = 0; i < LayerContent.MAX_MARKERS; i++) layer.add(plain);
        assertThrows(IllegalArgumentException.class, () -> layer.add(plain));
        var line = MapLine.builder(HERE);
        for (int i = 0; i < MapLine.MAX_POINTS; i++) line.point(i, 64, 0);
        MapLine full = line.build();
        for (int i = 0; i < 4; i++) layer.add(full);
        assertThrows(IllegalArgumentException.class, () -> layer.add(full)); // 4096 points in all
        assertEquals(4, layer.build().lines().size());
        assertSame(LayerContent.EMPTY, LayerContent.builder().build());
        // A line needs more than one point.
        assertThrows(IllegalStateException.class, () -> MapLine.builder(HERE).point(0, 0, 0).build());
    }
}
