/*
 * Checks MapCoordinates.parse on the kinds of text the go-to box accepts. Two numbers give x and z
 * with no y. Bracketed decimals are floored, so 12.5 becomes 12 and -7.5 becomes -8. A teleport
 * command gives its position and a namespaced dimension, and its rotation is ignored. Labels may
 * be upper case. Malformed numbers, a repeated key, an x past 30000000, a y of 5000 and plain
 * words all give null.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.selvevel.MapCoordinates.Place;

import org.junit.jupiter.api.Test;

class MapCoordinatesTest {
    @Test
    void theGoToBoxReadsPlainTeleportAndLabelledPlacesAndRefusesTheRest() {
        assertEquals(new Place(100, null, -200, null), MapCoordinates.parse("100 -200"));
        assertEquals(new Place(12, 64, -8, null), MapCoordinates.parse("[12.5, 64, -7.5]"));
        assertEquals(new Place(10, 70, 20, "minecraft:the_nether"),
                MapCoordinates.parse("/execute in the_nether run tp @s 10 70 20 90 0"));
        assertEquals(new Place(5, null, -3, "minecraft:the_end"), MapCoordinates.parse("X=5, z: -3 dim=the_end"));
        assertNull(MapCoordinates.parse("x=12abc z=1"));
        assertNull(MapCoordinates.parse("x=1 x=2 z=3"));
        assertNull(MapCoordinates.parse("30000001 0"));
        assertNull(MapCoordinates.parse("0 5000 0"));
        assertNull(MapCoordinates.parse("somewhere"));
    }
}
